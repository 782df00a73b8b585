// Stand-in for the platform's data entity state (loaded from the database, changed fields)
package kd.bos.dataentity.entity;

import java.util.Arrays;

public class DataEntityState {

    private boolean fromDatabase;
    private long[] bizChangeFlags = new long[0];

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public long[] getBizChangeFlags() {
        return bizChangeFlags.clone();
    }

    public void setBizChangeFlags(long[] flags) {
        this.bizChangeFlags = flags == null ? new long[0] : flags.clone();
    }

    void markChanged(int ordinal) {
        if (bizChangeFlags.length <= ordinal / 64) {
            bizChangeFlags = Arrays.copyOf(bizChangeFlags, ordinal / 64 + 1);
        }
        bizChangeFlags[ordinal / 64] |= 1L << (ordinal % 64);
    }
}
