// Stand-in for the platform's transaction scopes (a stack of scopes per thread)
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    /** A new transaction of its own, on its own connection. */
    public static TXHandle requiresNew() {
        return open(null);
    }

    /** Joins the current transaction, or starts one if there is none. */
    public static TXHandle required() {
        TXHandle current = SCOPES.get().peek();
        return open(current == null ? null : current.owner());
    }

    public static TXHandle beginRequired() {
        return required();
    }

    /** The connection of the innermost open scope, or null outside any scope. */
    public static Connection currentConnection() {
        TXHandle current = SCOPES.get().peek();
        return current == null ? null : current.owner().connection();
    }

    private static TXHandle open(TXHandle joined) {
        TXHandle handle = new TXHandle(joined);
        SCOPES.get().push(handle);
        return handle;
    }

    static void closed(TXHandle handle) {
        SCOPES.get().remove(handle);
    }
}
