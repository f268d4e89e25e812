// Stand-in for the host platform: a form's data; changes reach every plugin of the form.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private FormView view;
    private int initLevel;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    void setView(FormView view) {
        this.view = view;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry holding a field, or null for a header field. */
    private EntryProp entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp
                    && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return (EntryProp) p;
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        EntryProp entry = entryOf(key);
        return entry == null ? type.getProperty(key) : entry.getDynamicCollectionItemPropertyType().getProperty(key);
    }

    private DynamicObject holder(String key, int row) {
        EntryProp entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        int index = row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        IDataEntityProperty prop = getProperty(key);
        Object newValue = value;
        if (prop instanceof BasedataProp) {
            newValue = ((BasedataProp) prop).load(value);
        } else if (prop != null && !(value instanceof DynamicObjectCollection)) {
            newValue = Values.convert(prop.getPropertyType(), value);
        }
        Object oldValue = holder.get(key);
        holder.set(key, newValue);
        if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
            prop = type.getProperty(key.substring(0, key.length() - 3));
        }
        dataChanged = true;
        if (initLevel == 0 && view != null && prop != null && !String.valueOf(oldValue).equals(String.valueOf(newValue))) {
            int index = entryOf(key) == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entryOf(key).getName()) : row);
            PropertyChangedArgs args = new PropertyChangedArgs(prop,
                    new ChangeData[]{new ChangeData(index, holder, oldValue, holder.get(prop.getName()))});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            row.set("seq", rows.size());
            added[i] = new RowDataEntity(indexes[i], row);
        }
        currentRows.put(entryKey, indexes[count - 1]);
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) type.getProperty(entryKey), added);
        if (view != null && initLevel == 0) {
            view.fire(p -> p.afterAddRow(args));
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        EntryProp prop = (EntryProp) type.getProperty(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rows);
        if (view != null && initLevel == 0) {
            view.fire(p -> p.beforeDeleteRow(before));
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection entries = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entries.remove(sorted[i]);
        }
        currentRows.put(entryKey, entries.isEmpty() ? -1 : 0);
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop, rows);
        if (view != null && initLevel == 0) {
            view.fire(p -> p.afterDeleteRow(after));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void updateCache() {
    }
}
