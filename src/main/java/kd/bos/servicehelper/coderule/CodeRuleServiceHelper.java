package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Entry point of the code rule service for bill plug-ins.
 */
public class CodeRuleServiceHelper {

    /**
     * The number the bill would get from the rule, without consuming a serial number.
     */
    public static String readNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo) {
        // A new service instance is used for each call, so nothing is kept between calls here.
        return new CodeRuleServiceImp().readNumber(codeRuleInfo, dataInfo);
    }
}
