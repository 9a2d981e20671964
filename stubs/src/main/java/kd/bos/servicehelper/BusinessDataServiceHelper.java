// Stand-in of the host platform (not the real host): only what the project calls.
// Loads give copies of stored records (all fields, whatever the selected fields); null when none.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import stub.host.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Store.query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return Store.find(type.getName(), pk);
    }

    /**
     * Reads the store directly, so it gives the same as loadSingle(pk, entityName), unlike the
     * platform, which serves it from a cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
    }
}
