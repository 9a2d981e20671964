// Stand-in of the host platform: a field of an entity type (name, metadata type, ordinal).
package stub.host;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class Prop implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final int ordinal;

    public Prop(String name, String type, int ordinal) {
        this.name = name;
        this.type = type;
        this.ordinal = ordinal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public String getType() {
        return type;
    }
}
