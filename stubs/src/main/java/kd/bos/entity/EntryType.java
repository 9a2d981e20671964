// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.entity;

import java.util.Map;

public class EntryType extends EntityType {
    public EntryType(String name, Map<String, ?> fields) {
        super(name, fields, null);
    }
}
