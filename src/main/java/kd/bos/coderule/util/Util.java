/*
 * Static string helpers: one joins a list of strings with commas, the other renders an exception's
 * full stack trace as text.
 */
package kd.bos.coderule.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class Util {

    public static String list2Str(List<String> list) {
        return String.join(",", list);
    }

    public static String exInfoToStr(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
