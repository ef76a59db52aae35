package kd.mmc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Launcher;
import kd.bos.orm.EntityStore;

/** Fresh data for each test: the entity store from JSON, the default H2 routes from their schema. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Empties the store and both databases, then loads the store JSON ({"entity": [objects]}). */
    public static void reset(String storeJson) throws SQLException {
        EntityStore.all().clear();
        Launcher.loadStore(storeJson);
        for (String route : new String[]{"scm", "sys"}) {
            sql(route, "DROP ALL OBJECTS", "RUNSCRIPT FROM 'classpath:/schema/" + route + ".sql'");
        }
    }

    public static void sql(String route, String... statements) throws SQLException {
        try (Connection connection = connect(route); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** The rows of a query, each as a list of its values. */
    public static List<List<Object>> rows(String route, String query) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection connection = connect(route); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.add(resultSet.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static Connection connect(String route) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
    }
}
