// Stand-in for the platform's permission service: a user's permission items per entity, from the grant table
package kd.bos.servicehelper.permission;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {

    public static boolean hasPermission(long userId, String entityNumber, String permItem) {
        return DB.query(DBRoute.basedata, "select 1 from T_PERM_USERGRANT where FUSERID = ? and FENTITY = ? and FPERMITEM = ?",
                new Object[] {userId, entityNumber, permItem}, ResultSet::next);
    }
}
