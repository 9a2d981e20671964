// Stand-in of the host platform (not the real host): only what the project calls.
// Supports =, !=, in (a Collection or an array), and, or (applied left to right); values
// compare as text (a Long 5 equals "5").
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {
    private final String field;
    private final String cp;
    private final Object value;
    private final List<Object[]> more = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        this.field = field;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String field, String cp, Object value) {
        return and(new QFilter(field, cp, value));
    }

    public QFilter and(QFilter filter) {
        more.add(new Object[] {true, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        more.add(new Object[] {false, filter});
        return this;
    }

    /** Stand-in internal: whether a record passes this filter. */
    public boolean matches(DynamicObject obj) {
        boolean r = leaf(obj);
        for (Object[] m : more) {
            boolean next = ((QFilter) m[1]).matches(obj);
            r = (Boolean) m[0] ? r && next : r || next;
        }
        return r;
    }

    private boolean leaf(DynamicObject obj) {
        String v = text(obj.get(field));
        // Only =, != or <> and in are evaluated here, and any other operator throws, unlike the
        // platform's QFilter, which also accepts comparisons such as > and like.
        switch (cp.trim().toLowerCase()) {
            case "=":
                return v.equals(text(value));
            case "!=":
            case "<>":
                return !v.equals(text(value));
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                return values.stream().anyMatch(x -> v.equals(text(x)));
            default:
                throw new UnsupportedOperationException("QFilter stand-in does not support " + cp);
        }
    }

    private static String text(Object o) {
        return o == null ? "" : o instanceof ILocaleString ? ((ILocaleString) o).getLocaleValue() : o.toString();
    }
}
