// Stand-in for the platform's string utilities
package kd.bos.util;

import java.util.concurrent.ThreadLocalRandom;

public class StringUtils {

    private static final String WORD_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.isBlank();
    }

    /** A random word of letters and digits. */
    public static String randomWord(int length) {
        StringBuilder word = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            word.append(WORD_CHARS.charAt(ThreadLocalRandom.current().nextInt(WORD_CHARS.length())));
        }
        return word.toString();
    }
}
