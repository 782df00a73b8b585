package kd.bos.coderule.util;

import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;

public class CommonUtil {

    /**
     * The value of a property, a multi-language text in the current language; "" when unset.
     */
    public static Object getDynamicObjProperties(DynamicObject dynamicObject, String property) {
        Object value = dynamicObject.get(property);
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        // Never null, so callers can concatenate the result directly.
        return value == null ? "" : value;
    }

    /**
     * The display form of a stored sort item: "" when it holds no value, otherwise its parts
     * joined by ",".
     */
    public static String convertSortItem(String sortItem) {
        // Example: "A_split_B" gives "A,B", "A_split_" gives "A," and "_split__split_" gives "".
        if (sortItem == null || StringUtils.isBlank(sortItem.replace("_split_", ""))) {
            return "";
        }
        return sortItem.replace("_split_", ",");
    }

    /**
     * True when the text is exactly 12 ASCII digits.
     */
    public static boolean validateNumLen(String text) {
        // Delegates to CodeRuleServiceImp, so this check and the service check are the same.
        return CodeRuleServiceImp.validateNumLen(text);
    }

    /**
     * The EAN-13 check digit of a 12-digit number.
     */
    public static int getCheckNumber(String num) {
        return CodeRuleServiceImp.getCheckNumber(num);
    }
}
