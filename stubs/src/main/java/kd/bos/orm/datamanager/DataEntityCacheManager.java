// Stand-in for the platform's entity cache manager (the stand-in ORM keeps no entity cache, so nothing is cached)
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(DynamicObjectType type) {
    }

    /**
     * This does nothing in this stub, unlike the platform's manager, which drops the cached
     * objects for these keys.
     */
    public void removeByPrimaryKey(Object[] pks) {
    }

    public void removeByDt() {
    }
}
