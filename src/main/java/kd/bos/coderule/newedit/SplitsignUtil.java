package kd.bos.coderule.newedit;

/**
 * The separator combos of the rule editor offer "no separator" as the value NONE, because a combo
 * value cannot be empty; the stored rule keeps an empty separator instead.
 */
public class SplitsignUtil {

    public static final String NONE = "none";

    public static String convertSpecialToEmpty(String splitSign) {
        // Only the exact lowercase "none" becomes empty; any other value, null included, is
        // returned as it is.
        return NONE.equals(splitSign) ? "" : splitSign;
    }
}
