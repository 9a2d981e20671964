// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

import stub.host.SelectedRow;

public class ListSelectedRowCollection extends ArrayList<SelectedRow> {
}
