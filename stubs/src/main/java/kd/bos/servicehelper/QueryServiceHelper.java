// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stub.host.Store;

public class QueryServiceHelper {
    public static boolean exists(String entityName, Object pk) {
        return Store.find(entityName, pk) != null;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, filters);
    }

    /**
     * Rows are whole records, unlike the platform's, which hold only the selected fields.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.query(entityName, filters));
        return rows;
    }
}
