// Stand-in of the host platform: a selected (or focused) list row.
package stub.host;

public class SelectedRow {
    private final Object pk;

    public SelectedRow(Object pk) {
        this.pk = pk;
    }

    public Object getPrimaryKeyValue() {
        return pk;
    }
}
