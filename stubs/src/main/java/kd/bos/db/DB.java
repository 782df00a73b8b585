// Stand-in for the platform's database access: one in-memory H2 database behind every route
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DB {

    /** The name of the database, which is also the account the caches belong to. */
    public static final String ACCOUNT_ID = "kd";
    private static final String URL = "jdbc:h2:mem:" + ACCOUNT_ID + ";DB_CLOSE_DELAY=-1";
    private static final String[] SCRIPTS = {"sql/platform.sql", "sql/coderule.sql", "sql/platform-data.sql"};
    private static volatile boolean created;

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /** A new connection to the database, which is created from the schema scripts on first use. */
    public static Connection connect() {
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            if (!created) {
                create(c);
            }
            return c;
        } catch (SQLException | IOException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    private static synchronized void create(Connection c) throws SQLException, IOException {
        if (created) {
            return;
        }
        try (Statement st = c.createStatement()) {
            for (String script : SCRIPTS) {
                try (InputStream in = DB.class.getClassLoader().getResourceAsStream(script)) {
                    if (in == null) {
                        continue;
                    }
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
                    for (String statement : text.split("(?m);\\s*$")) {
                        if (!statement.isBlank()) {
                            st.execute(statement);
                        }
                    }
                }
            }
        }
        created = true;
    }

    /** Runs the work on the connection of the current transaction scope, else on a connection of its own. */
    private static <T> T run(String sql, Work<T> work) {
        Connection current = TX.currentConnection();
        try {
            if (current != null) {
                return work.run(current);
            }
            try (Connection c = connect()) {
                return work.run(c);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " [" + sql + "]");
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    /** Binds the parameters by position; a SqlParameter gives its value (as text for a character type). */
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof SqlParameter) {
                SqlParameter p = (SqlParameter) v;
                v = p.getValue();
                if (v != null && (p.getDbType() == Types.VARCHAR || p.getDbType() == Types.CHAR)) {
                    v = v.toString();
                }
            }
            if (v instanceof Character) {
                v = v.toString();
            } else if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }
}
