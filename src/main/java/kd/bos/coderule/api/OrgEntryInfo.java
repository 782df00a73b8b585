/*
 * Records one org entry of a code rule: the org id and whether the rule also covers that org's
 * sub-orgs; CodeRuleInfo holds these in its org entry list.
 */
package kd.bos.coderule.api;

import java.io.Serializable;

/**
 * An org a code rule applies to, optionally with its sub-orgs.
 */
public class OrgEntryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private boolean isIncludeSubOrg;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean getIsIncludeSubOrg() {
        return isIncludeSubOrg;
    }

    public void setIsIncludeSubOrg(boolean isIncludeSubOrg) {
        this.isIncludeSubOrg = isIncludeSubOrg;
    }
}
