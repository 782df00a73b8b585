package kd.bos.coderule.opplugin.pagecache;

import kd.bos.form.IPageCache;

/**
 * 编码规则页面缓存基类
 * Values are strings in the form's page cache under className + purpose + pk; option variables use the same names.
 */
abstract class AbstractPageCache {

    private final IPageCache pageCache;
    private final String className;

    protected AbstractPageCache(IPageCache pageCache, String className) {
        this.pageCache = pageCache;
        this.className = className;
    }

    /**
     * Example: className "X", purpose "billno" and pk 100 give "X_billno_100". Page-wide values
     * pass pk "", which gives "X_billno_".
     */
    protected String key(String purpose, Object pk) {
        return className + "_" + purpose + "_" + pk;
    }

    protected String get(String purpose, Object pk) {
        return pageCache.get(key(purpose, pk));
    }

    protected void put(String purpose, Object pk, String value) {
        pageCache.put(key(purpose, pk), value);
    }
}
