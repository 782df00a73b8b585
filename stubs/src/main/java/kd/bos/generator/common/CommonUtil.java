// Stand-in for the platform number generator's key helper.
package kd.bos.generator.common;

/**
 * Keys of the code rule counters: "bas/coderule/" + rule id + sort item (blank counts as none).
 */
public class CommonUtil {

    public static String getGeneratorKey(String codeRuleId, String sortItem) {
        return "bas/coderule/" + codeRuleId + (sortItem == null || sortItem.isBlank() ? "" : sortItem);
    }
}
