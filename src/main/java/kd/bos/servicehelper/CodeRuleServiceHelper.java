package kd.bos.servicehelper;

import kd.bos.coderule.service.CodeRuleServiceImp;

/**
 * Older entry point of the code rule service.
 */
public class CodeRuleServiceHelper {

    /**
     * A new service instance handles each call, and its result is returned unchanged.
     */
    public static boolean autoRecycleNumber(String ruleId) {
        return new CodeRuleServiceImp().autoRecycleNumber(ruleId);
    }
}
