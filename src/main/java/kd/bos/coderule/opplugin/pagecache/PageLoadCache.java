/*
 * A page-wide flag under the pk "": isLoad is false until load() stores "true", and nothing here
 * resets it.
 */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.form.IPageCache;

/**
 * 页面加载标记：编码规则及相关字段每个页面只加载一次
 */
public class PageLoadCache extends AbstractPageCache {

    private static final String LOAD = "load";

    public PageLoadCache(IPageCache pageCache, String className) {
        super(pageCache, className);
    }

    public boolean isLoad() {
        return Boolean.parseBoolean(get(LOAD, ""));
    }

    public void load() {
        put(LOAD, "", String.valueOf(true));
    }
}
