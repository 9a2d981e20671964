// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.db;

public class DBRoute {
    final String key;

    private DBRoute(String key) {
        this.key = key;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
