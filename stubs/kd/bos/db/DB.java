/* Stand-in for the host platform's SQL access, handed on to JDBC (H2 by default). */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class DB {
    private static final Set<String> SCHEMA_LOADED = new HashSet<>();

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, new SqlBuilder().append(sql));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return withConnection(route, connection -> {
            try (PreparedStatement statement = prepare(connection, sql.getSQL(), sql.getParams());
                 ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.add(meta.getColumnLabel(i));
                }
                List<Object[]> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = resultSet.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(columns, rows);
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return withConnection(route, connection -> {
            try (PreparedStatement statement = prepare(connection, sql.getSQL(), sql.getParams())) {
                return statement.execute();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(route, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    for (int i = 0; i < params.length; i++) {
                        statement.setObject(i + 1, params[i]);
                    }
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /** Runs the work on the open transaction's connection of this thread, else on a connection of its own. */
    private static <T> T withConnection(DBRoute route, Work<T> work) {
        String url = route.url();
        try {
            loadSchema(route, url);
            TXHandle tx = TX.current();
            if (tx != null) {
                return work.run(tx.connection(url));
            }
            try (Connection connection = DriverManager.getConnection(url)) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The default in-memory database of a route runs schema/<key>.sql once. */
    private static synchronized void loadSchema(DBRoute route, String url) throws SQLException {
        // In this stub, each route's default in-memory H2 database runs its classpath script
        // schema/<key>.sql the first time that URL is used, and no script runs when db.<key>.url
        // is set. The platform's DB reads neither that script nor that setting.
        if (System.getProperty("db." + route.getRouteKey() + ".url") != null || !SCHEMA_LOADED.add(url)) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            statement.execute("RUNSCRIPT FROM 'classpath:/schema/" + route.getRouteKey() + ".sql'");
        }
    }
}
