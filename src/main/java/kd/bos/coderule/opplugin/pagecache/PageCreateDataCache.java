/*
 * A single page-wide flag stored under the pk "", with no per-bill distinction.
 */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.form.IPageCache;

/**
 * 新建单据标记：afterCreateNewData 置位，afterBindData 生成编号后清除
 */
public class PageCreateDataCache extends AbstractPageCache {

    private static final String CREATE = "create";

    public PageCreateDataCache(IPageCache pageCache, String className) {
        super(pageCache, className);
    }

    public void save() {
        put(CREATE, "", String.valueOf(true));
    }

    public boolean isCreate() {
        return Boolean.parseBoolean(get(CREATE, ""));
    }

    public void clear() {
        // isCreate is true only while the stored text is "true" (in any case); null or absent
        // reads as false.
        put(CREATE, "", null);
    }
}
