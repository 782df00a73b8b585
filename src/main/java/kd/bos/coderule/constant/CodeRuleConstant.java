package kd.bos.coderule.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Shared constants of the code rule module.
 */
public interface CodeRuleConstant {

    /**
     * Message used when a rule with a check code yields a number that is not 12 digits.
     */
    static String getCODELENGTHERROR() {
        // Looked up through ResManager on every call rather than held in a field; the resource key
        // is CodeRuleServiceImp_0.
        return ResManager.loadKDString("“EAN13校验码”前面12位必须为数字，请重新设置编码规则。",
                "CodeRuleServiceImp_0", "bos-coderule", new Object[0]);
    }
}
