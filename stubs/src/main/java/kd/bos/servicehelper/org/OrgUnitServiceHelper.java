// Stand-in for the platform's org unit service over table T_ORG_ORG (one org view: the FPARENTID tree)
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {

    /** The superiors of orgId, nearest first; the stand-in has one view for every org function. */
    public static List<Long> getAllSuperiorOrgs(String orgFuncId, Long orgId) {
        List<Long> superiors = new ArrayList<>();
        Long parent = parentOf(orgId);
        while (parent != null && parent != 0L && !parent.equals(orgId) && !superiors.contains(parent)) {
            superiors.add(parent);
            parent = parentOf(parent);
        }
        return superiors;
    }

    private static Long parentOf(Long orgId) {
        return DB.query(DBRoute.basedata, "SELECT FPARENTID FROM T_ORG_ORG WHERE FID = ?", new Object[] {orgId},
                rs -> rs.next() ? rs.getObject(1, Long.class) : null);
    }
}
