// Stand-in of the host platform (not the real host): only what the project calls.
// Common base of MainEntityType and EntryType, built from the metadata resource: fields keep
// their order (ordinal = index), entries follow them, and "id" (long) is added when not declared.
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import stub.host.Prop;

public class EntityType {
    private final String name;
    private final Map<String, IDataEntityProperty> props = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public EntityType(String name, Map<String, ?> fields, Map<String, ? extends Map<String, ?>> entries) {
        this.name = name;
        int i = 0;
        for (Map.Entry<String, ?> f : fields.entrySet()) {
            props.put(f.getKey(), new Prop(f.getKey(), String.valueOf(f.getValue()), i++));
        }
        if (entries != null) {
            for (Map.Entry<String, ? extends Map<String, ?>> e : entries.entrySet()) {
                props.put(e.getKey(), new EntryProp(e.getKey(), i++, new EntryType(e.getKey(), e.getValue())));
            }
        }
        props.putIfAbsent("id", new Prop("id", "long", i));
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return props;
    }

    public IDataEntityProperty getProperty(String name) {
        return props.get(name);
    }
}
