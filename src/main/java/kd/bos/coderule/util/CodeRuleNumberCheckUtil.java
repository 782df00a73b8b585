package kd.bos.coderule.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Checks a bill number against the layout its code rule generates.
 */
public class CodeRuleNumberCheckUtil {

    /**
     * True when the number starts with the part before the serial and ends with the part after it.
     */
    public static boolean checkNumberComponents(String number, String beforeSN, String afterSN) {
        // The length check stops the prefix and suffix from overlapping, so "ABC" with "AB" and
        // "BC" fails. Both parts must be non-null.
        return number != null && number.length() >= beforeSN.length() + afterSN.length()
                && number.startsWith(beforeSN) && number.endsWith(afterSN);
    }

    /**
     * True when the serial number can be read back from billNo with the rule, i.e. billNo has the
     * format the rule generates for this bill.
     */
    public static boolean checkNumberFormat(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo, String billNo) {
        // "-1" marks a number the rule cannot parse.
        return !"-1".equals(CodeRuleSerialNumUtil.getSerialNumberWithoutSplitSign(codeRuleInfo, dataInfo, billNo)
                .getSerialNumber());
    }
}
