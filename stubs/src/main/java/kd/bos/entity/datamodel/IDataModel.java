// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    Object getValue(String prop);

    void setValue(String prop, Object value);

    void setValue(String prop, Object value, int rowIndex);

    void setDataChanged(boolean changed);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void updateCache();
}
