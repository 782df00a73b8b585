// Stand-in for the platform's org view service over table T_ORG_ORG
package kd.bos.servicehelper.org;

public class OrgViewServiceHelper {

    public static boolean isSubOrg(String orgFuncId, Long subOrgId, Long superiorOrgId) {
        return OrgUnitServiceHelper.getAllSuperiorOrgs(orgFuncId, subOrgId).contains(superiorOrgId);
    }
}
