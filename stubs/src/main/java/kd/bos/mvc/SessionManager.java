// Stand-in for the platform's session manager: the page caches of this JVM's one session, by page id
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IPageCache> pageCaches = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The page cache of that page id, empty on first use; a form host gives each view the cache of its page id. */
    public IPageCache getPageCache(String pageId) {
        return pageCaches.computeIfAbsent(pageId, id -> new PageCache());
    }
}
