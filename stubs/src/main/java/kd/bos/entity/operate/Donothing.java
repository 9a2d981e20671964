// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.entity.operate;

import stub.host.SelectedRow;

public class Donothing {
    private final String operateKey;
    private final SelectedRow focusRow;

    public Donothing(String operateKey, SelectedRow focusRow) {
        this.operateKey = operateKey;
        this.focusRow = focusRow;
    }

    public SelectedRow getListFocusRow() {
        return focusRow;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
