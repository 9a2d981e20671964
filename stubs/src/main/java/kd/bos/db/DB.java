// Stand-in of the host platform (not the real host): only what the project calls.
// SQL runs on H2 in memory, one database per route (see stub.host.Sql); ids come from one
// counter for all keys.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import stub.host.Sql;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(1000000L);

    public static long genLongId(String key) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String key, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(key);
        }
        return ids;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(route, sql, params, PreparedStatement::executeUpdate);
    }

    private static <T> T run(DBRoute route, String sql, Object[] params, Sql.Body<T> body) {
        try {
            return Sql.run(route.key, sql, params, body);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            KDException ex = new KDException(new ErrorCode("500", "SQL error: " + e.getMessage()));
            ex.initCause(e);
            throw ex;
        }
    }
}
