package kd.bos.coderule.newedit;

/**
 * Writes a segment number in Chinese numerals for messages such as "编码一段".
 */
public class NumberUtil {

    private static final String[] DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    /** 1 to 99 become "一" to "九十九"; other numbers are returned as given. */
    public static String toChinese(String arabicNumber) {
        // Text that is not a whole number throws NumberFormatException.
        int n = Integer.parseInt(arabicNumber);
        // 0 is in range and gives "零". Negatives and 100 and up come back unchanged.
        if (n < 0 || n > 99) {
            return arabicNumber;
        }
        if (n < 10) {
            return DIGITS[n];
        }
        // 10 gives "十", 15 gives "十五", 20 gives "二十", 35 gives "三十五".
        return (n < 20 ? "" : DIGITS[n / 10]) + "十" + (n % 10 == 0 ? "" : DIGITS[n % 10]);
    }
}
