// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }
}
