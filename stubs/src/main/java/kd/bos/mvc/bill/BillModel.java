// Stand-in of the host platform (not the real host): only what the project calls.
// The model over the form's DynamicObject; setValue fires propertyChanged on the form's plugin
// when the stored value changes.
package kd.bos.mvc.bill;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import stub.host.FormView;
import stub.host.Prop;

public class BillModel implements IDataModel {
    private final FormView view;
    private final DynamicObject data;

    public BillModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDataEntityType();
    }

    @Override
    public Object getValue(String prop) {
        return data.get(prop);
    }

    @Override
    public void setValue(String prop, Object value) {
        changed(prop, data, value);
    }

    @Override
    public void setValue(String prop, Object value, int rowIndex) {
        for (IDataEntityProperty p : getDataEntityType().getProperties().values()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(prop) != null) {
                changed(prop, data.getDynamicObjectCollection(p.getName()).get(rowIndex), value);
                return;
            }
        }
        changed(prop, data, value);
    }

    private void changed(String prop, DynamicObject obj, Object value) {
        Object old = obj.get(prop);
        obj.set(prop, value);
        Object now = obj.get(prop);
        if (!Objects.equals(old, now) && view != null && view.getPlugin() != null) {
            IDataEntityProperty p = obj.getDataEntityType().getProperty(prop);
            view.getPlugin().propertyChanged(new PropertyChangedArgs(p != null ? p : new Prop(prop, null, -1),
                    new ChangeData[] {new ChangeData(now)}));
        }
    }

    /**
     * Empty body in this stub, unlike the platform, where it sets the model's data-changed flag.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        IDataEntityProperty p = getDataEntityType().getProperty(entryKey);
        EntryType type = p instanceof EntryProp ? ((EntryProp) p).getItemType() : new EntryType(entryKey, Map.of());
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) {
            idx[i] = rows.size();
            rows.add(new DynamicObject(type));
        }
        return idx;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /**
     * Empty body in this stub, unlike the platform, where it writes the model's current state to
     * the form's cache.
     */
    @Override
    public void updateCache() {
    }
}
