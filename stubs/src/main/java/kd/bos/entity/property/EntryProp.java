// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;
import stub.host.Prop;

public class EntryProp extends Prop {
    private final EntryType itemType;

    public EntryProp(String name, int ordinal, EntryType itemType) {
        super(name, "entry", ordinal);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
