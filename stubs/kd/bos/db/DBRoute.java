/* Stand-in for the host platform's database route: one route key names one database. */
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    /** The JDBC URL: system property db.<key>.url, else an in-memory H2 database of this key. */
    String url() {
        return System.getProperty("db." + routeKey + ".url", "jdbc:h2:mem:" + routeKey + ";DB_CLOSE_DELAY=-1");
    }
}
