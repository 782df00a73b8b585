// Stand-in for the platform's atomic counters: named counters kept in table T_BAS_ATOMICINCR
package kd.bos.atomicincr;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AtomicIncrement {

    private static final Map<String, AtomicIncrement> INSTANCES = new HashMap<>();

    private final String name;

    private AtomicIncrement(String name) {
        this.name = name;
    }

    public static synchronized AtomicIncrement getInstance(String name) {
        return INSTANCES.computeIfAbsent(name, AtomicIncrement::new);
    }

    /** The counter's value, or null when the key has none. */
    public Long get(String key) {
        return DB.query(DBRoute.basedata, "SELECT FVALUE FROM T_BAS_ATOMICINCR WHERE FNAME = ? AND FKEY = ?",
                new Object[] {name, key}, rs -> rs.next() ? rs.getLong(1) : null);
    }

    public Map<String, Long> batchGet(Set<String> keys) {
        Map<String, Long> values = new HashMap<>(keys.size());
        for (String key : keys) {
            values.put(key, get(key));
        }
        return values;
    }

    /** Adds step to the counter (a missing counter starts at 0) and returns the new value. */
    public long incrementAndGet(String key, long step) {
        synchronized (this) {
            int updated = DB.update(DBRoute.basedata,
                    "UPDATE T_BAS_ATOMICINCR SET FVALUE = FVALUE + ? WHERE FNAME = ? AND FKEY = ?",
                    new Object[] {step, name, key});
            if (updated == 0) {
                insert(key, step);
            }
            return get(key);
        }
    }

    public void set(String key, long value) {
        synchronized (this) {
            int updated = DB.update(DBRoute.basedata,
                    "UPDATE T_BAS_ATOMICINCR SET FVALUE = ? WHERE FNAME = ? AND FKEY = ?",
                    new Object[] {value, name, key});
            if (updated == 0) {
                insert(key, value);
            }
        }
    }

    public void remove(String key) {
        DB.update(DBRoute.basedata, "DELETE FROM T_BAS_ATOMICINCR WHERE FNAME = ? AND FKEY = ?",
                new Object[] {name, key});
    }

    private void insert(String key, long value) {
        DB.update(DBRoute.basedata, "INSERT INTO T_BAS_ATOMICINCR (FNAME, FKEY, FVALUE) VALUES (?, ?, ?)",
                new Object[] {name, key, value});
    }
}
