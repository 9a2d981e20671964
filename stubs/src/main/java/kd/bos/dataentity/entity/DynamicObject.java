// Stand-in of the host platform (not the real host): only what the project calls.
// Field names match case-insensitively; unset fields give the default of their metadata type
// (text "", long 0L, int 0, boolean false, date null, locale an empty value, entry an empty collection);
// fields the metadata does not declare are kept as given.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.entity.EntityType;
import stub.host.Prop;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        String t = typeOf(prop);
        Object v = t == null ? null : switch (t) {
            case "text" -> "";
            case "long" -> 0L;
            case "int" -> 0;
            case "boolean" -> false;
            case "locale" -> new OrmLocaleValue();
            case "entry" -> new DynamicObjectCollection();
            default -> null;
        };
        if (v instanceof OrmLocaleValue || v instanceof DynamicObjectCollection) {
            values.put(prop, v);
        }
        return v;
    }

    public void set(String prop, Object value) {
        values.put(prop, convert(typeOf(prop), value));
    }

    public String getString(String prop) {
        Object v = get(prop);
        return v == null ? null : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public long getLong(String prop) {
        Long v = TypeUtils.castToLong(get(prop));
        return v == null ? 0L : v;
    }

    public int getInt(String prop) {
        Integer v = TypeUtils.castToInt(get(prop));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String prop) {
        return Boolean.TRUE.equals(TypeUtils.castToBoolean(get(prop)));
    }

    public Date getDate(String prop) {
        return TypeUtils.castToDate(get(prop));
    }

    public ILocaleString getLocaleString(String prop) {
        Object v = get(prop);
        return v instanceof ILocaleString ? (ILocaleString) v : (ILocaleString) convert("locale", v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String entryKey) {
        Object v = get(entryKey);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection();
            values.put(entryKey, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** Deep copy (stand-in internal: the entity store keeps and hands out copies). */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        values.forEach((k, v) -> c.values.put(k, copyValue(v)));
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((DynamicObjectCollection) v).forEach(r -> rows.add(r.copy()));
            return rows;
        }
        if (v instanceof ILocaleString) {
            return convert("locale", v);
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    private String typeOf(String prop) {
        Object p = type == null ? null : type.getProperty(prop);
        return p instanceof Prop ? ((Prop) p).getType() : null;
    }

    private static Object convert(String t, Object v) {
        if (t == null) {
            return v;
        }
        switch (t) {
            case "text":
                return v == null ? "" : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
            case "long":
                Long l = TypeUtils.castToLong(v);
                return l == null ? 0L : l;
            case "int":
                Integer i = TypeUtils.castToInt(v);
                return i == null ? 0 : i;
            case "boolean":
                return Boolean.TRUE.equals(TypeUtils.castToBoolean(v));
            case "date":
                return TypeUtils.castToDate(v);
            case "locale":
                OrmLocaleValue o = new OrmLocaleValue();
                if (v instanceof ILocaleString) {
                    o.setLocaleValue_zh_CN(((ILocaleString) v).getLocaleValue_zh_CN());
                    o.setLocaleValue_zh_TW(((ILocaleString) v).getLocaleValue_zh_TW());
                } else if (v != null) {
                    o.setLocaleValue(v.toString());
                }
                return o;
            default:
                return v;
        }
    }
}
