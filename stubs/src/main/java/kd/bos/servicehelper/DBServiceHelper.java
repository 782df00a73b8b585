// Stand-in for the platform's id generator
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000);

    /** A new unique id (base 36 text). */
    public static String genStringId() {
        return Long.toString(SEQUENCE.incrementAndGet(), 36).toUpperCase();
    }

    /** A new unique numeric id (above any seeded key). */
    public static long genGlobalLongId() {
        return SEQUENCE.incrementAndGet();
    }
}
