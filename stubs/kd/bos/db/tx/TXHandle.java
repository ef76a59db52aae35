/*
 * Stand-in for the host platform's transaction handle: the SQL of this thread inside it shares one
 * connection per route, committed on close, or rolled back when marked.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TXHandle implements AutoCloseable {
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    /** The connection this transaction holds for a database URL, opened on first use. */
    public Connection connection(String url) throws SQLException {
        Connection connection = connections.get(url);
        if (connection == null) {
            connection = DriverManager.getConnection(url);
            connection.setAutoCommit(false);
            connections.put(url, connection);
        }
        return connection;
    }

    @Override
    public void close() {
        TX.OPEN.get().remove(this);
        try {
            for (Connection connection : connections.values()) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
