// Stand-in of the host platform: H2 in memory, one database per route; when a route is first
// opened, the classpath resource dbschema/<route>.sql is run if present.
package stub.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.h2.tools.RunScript;

public final class Sql {
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    public interface Body<T> {
        T apply(PreparedStatement ps) throws Exception;
    }

    private Sql() {
    }

    public static synchronized Connection connection(String route) throws Exception {
        Connection c = CONNECTIONS.get(route);
        if (c == null) {
            c = DriverManager.getConnection("jdbc:h2:mem:cvp_" + route + ";DB_CLOSE_DELAY=-1");
            CONNECTIONS.put(route, c);
            InputStream in = Sql.class.getClassLoader().getResourceAsStream("dbschema/" + route + ".sql");
            if (in != null) {
                script(route, new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    public static <T> T run(String route, String sql, Object[] params, Body<T> body) throws Exception {
        Connection c = connection(route);
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    Object p = params[i];
                    ps.setObject(i + 1, p != null && p.getClass() == Date.class ? new Timestamp(((Date) p).getTime()) : p);
                }
                return body.apply(ps);
            }
        }
    }

    /** Runs a SQL script (statements separated by ;) on a route. */
    public static void script(String route, Reader script) throws Exception {
        Connection c = connection(route);
        synchronized (c) {
            try (Reader r = script) {
                RunScript.execute(c, r);
            }
        }
    }
}
