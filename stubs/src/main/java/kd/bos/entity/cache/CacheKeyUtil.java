// Stand-in for the platform's cache key helper
package kd.bos.entity.cache;

import kd.bos.db.DB;

public class CacheKeyUtil {

    /** The account (database) the caches belong to. */
    public static String getAcctId() {
        return DB.ACCOUNT_ID;
    }
}
