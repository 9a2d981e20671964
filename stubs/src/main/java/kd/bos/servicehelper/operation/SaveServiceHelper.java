// Stand-in of the host platform (not the real host): only what the project calls.
// Save and update both store copies; a record without id gets one (set on the given object too).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import stub.host.Store;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            Store.save(o);
        }
        return objs;
    }

    public static DynamicObject[] update(DynamicObject[] objs) {
        return save(objs);
    }

    public static DynamicObject[] update(DynamicObject obj) {
        return save(new DynamicObject[] {obj});
    }
}
