// Stand-in for the platform's transaction handle (commits on close unless marked for rollback)
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    private final Connection connection;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle joined) {
        this.owner = joined == null ? this : joined;
        this.connection = joined == null ? DB.connect() : null;
        try {
            if (connection != null) {
                connection.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    TXHandle owner() {
        return owner;
    }

    Connection connection() {
        return connection;
    }

    /** Marks the whole transaction (also when joined) to be rolled back. */
    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.closed(this);
        if (owner != this) {
            return;
        }
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }
}
