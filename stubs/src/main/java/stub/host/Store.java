// Stand-in of the host platform: the in-memory entity store (entity -> pk -> record). It keeps
// copies and hands out copies; a record saved without id gets DB.genLongId.
package stub.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<String, DynamicObject>> DATA = new HashMap<>();

    private Store() {
    }

    private static Map<String, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(String.valueOf(entity).toLowerCase(), k -> new LinkedHashMap<>());
    }

    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (obj.getLong("id") == 0L) {
            obj.set("id", DB.genLongId(entity));
        }
        table(entity).put(String.valueOf(obj.getPkValue()), obj.copy());
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject o = table(entity).get(String.valueOf(pk));
        return o == null ? null : o.copy();
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            boolean ok = true;
            for (int i = 0; ok && filters != null && i < filters.length; i++) {
                ok = filters[i] == null || filters[i].matches(o);
            }
            if (ok) {
                found.add(o.copy());
            }
        }
        return found;
    }
}
