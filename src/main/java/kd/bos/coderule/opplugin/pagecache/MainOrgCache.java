/*
 * Keeps the id of a bill's main business organization as text in the page cache, keyed by the bill
 * pk.
 */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;

/**
 * 主业务组织缓存：记录单据当前的主业务组织ID（字符串）
 */
public class MainOrgCache extends AbstractPageCache {

    private static final String MAIN_ORG = "mainorg";

    public MainOrgCache(IPageCache pageCache, String className) {
        super(pageCache, className);
    }

    public void save(DynamicObject org, Object pk) {
        // The organization must not be null; its pk value is stored through toString, so 100
        // becomes "100".
        save(org.getPkValue().toString(), pk);
    }

    public void save(String orgId, Object pk) {
        put(MAIN_ORG, pk, orgId);
    }

    public String get(Object pk) {
        return get(MAIN_ORG, pk);
    }
}
