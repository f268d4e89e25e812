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

public class FormDataModel implements IDataModel, kd.bos.entity.datamodel.IBillModel {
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

    /** Loads the saved bill of that id from the store (the model's entity); nothing when there is none. */
    @Override
    public void load(Object pkValue) {
        DynamicObject bill = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pkValue, getDataEntityType().getName());
        if (bill != null) {
            setDataEntity(bill);
        }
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
        IDataEntityProperty prop = entry == null ? type.getProperty(key) : entry.getDynamicCollectionItemPropertyType().getProperty(key);
        EntryProp sub = prop == null ? subEntryOf(key) : null;
        return sub == null ? prop : sub.getDynamicCollectionItemPropertyType().getProperty(key);
    }

    /** The sub-entry (an entry inside an entry's rows) holding a field; null for any other field. */
    private EntryProp subEntryOf(String key) {
        return type.getProperty(key) != null || entryOf(key) != null ? null : subEntryHolding(key);
    }

    /** The sub-entry holding a field, whether or not the header or an entry holds one of that name too. */
    private EntryProp subEntryHolding(String key) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            for (IDataEntityProperty sub : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                if (sub instanceof EntryProp && ((EntryProp) sub).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                    return (EntryProp) sub;
                }
            }
        }
        return null;
    }

    /** A sub-entry field's value in a row of the sub-entry under the entry row parentRow. */
    @Override
    public Object getValue(String key, int row, int parentRow) {
        EntryProp sub = subEntryHolding(key);
        EntryProp parent = sub == null ? null : parentEntryOf(sub.getName());
        if (parent == null) {
            return getValue(key, row);
        }
        DynamicObjectCollection parents = dataEntity.getDynamicObjectCollection(parent.getName());
        if (parentRow < 0 || parentRow >= parents.size()) {
            return null;
        }
        DynamicObjectCollection rows = parents.get(parentRow).getDynamicObjectCollection(sub.getName());
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    private DynamicObject holder(String key, int row) {
        EntryProp entry = entryOf(key);
        if (entry == null && "id".equals(key) && row >= 0) {
            // the id of a row: the row's own key, on a form with one entry
            java.util.List<EntryProp> entries = new java.util.ArrayList<>();
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    entries.add((EntryProp) p);
                }
            }
            entry = entries.size() == 1 ? entries.get(0) : null;
        }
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
        EntryProp sub = subEntryOf(key);
        if (sub != null) {
            // a sub-entry field: its row under the parent entry's current row
            return getValue(key, row < 0 ? getEntryCurrentRowIndex(sub.getName()) : row,
                    getEntryCurrentRowIndex(parentEntryOf(sub.getName()).getName()));
        }
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        EntryProp sub = subEntryOf(key);
        if (sub != null) {
            // a sub-entry field: its row under the parent entry's current row
            setValue(key, value, row < 0 ? getEntryCurrentRowIndex(sub.getName()) : row,
                    getEntryCurrentRowIndex(parentEntryOf(sub.getName()).getName()));
            return;
        }
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        IDataEntityProperty prop = getProperty(key);
        Object newValue = value;
        if (prop instanceof BasedataProp) {
            newValue = ((BasedataProp) prop).load(holder, value);
        } else if (prop instanceof kd.bos.entity.property.MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            newValue = mulBasedataRows((kd.bos.entity.property.MulBasedataProp) prop, value);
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

    /** Sets a field of a sub-entry row (row of the sub-entry under the entry row parentRow). */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            for (IDataEntityProperty sub : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                if (!(sub instanceof EntryProp)
                        || ((EntryProp) sub).getDynamicCollectionItemPropertyType().getProperty(key) == null) {
                    continue;
                }
                IDataEntityProperty prop = ((EntryProp) sub).getDynamicCollectionItemPropertyType().getProperty(key);
                DynamicObjectCollection parents = getEntryEntity(p.getName());
                if (parentRow < 0 || parentRow >= parents.size()) {
                    return;
                }
                DynamicObjectCollection rows = parents.get(parentRow).getDynamicObjectCollection(sub.getName());
                if (row < 0 || row >= rows.size()) {
                    return;
                }
                DynamicObject holder = rows.get(row);
                Object newValue = prop instanceof BasedataProp ? ((BasedataProp) prop).load(value)
                        : prop instanceof kd.bos.entity.property.MulBasedataProp && !(value instanceof DynamicObjectCollection)
                        ? mulBasedataRows((kd.bos.entity.property.MulBasedataProp) prop, value)
                        : Values.convert(prop.getPropertyType(), value);
                Object oldValue = holder.get(key);
                holder.set(key, newValue);
                dataChanged = true;
                if (initLevel == 0 && view != null && !String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                    PropertyChangedArgs args = new PropertyChangedArgs(prop,
                            new ChangeData[]{new ChangeData(row, parentRow, holder, oldValue, newValue)});
                    view.fire(pl -> pl.propertyChanged(args));
                }
                return;
            }
        }
    }

    /** A multi-select basedata field's rows for the ids (an array or a collection) a plugin sets. */
    private static DynamicObjectCollection mulBasedataRows(kd.bos.entity.property.MulBasedataProp prop, Object ids) {
        DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(
                prop.getDynamicCollectionItemPropertyType(), null);
        java.util.List<Object> list = new java.util.ArrayList<>();
        if (ids instanceof Object[]) {
            list.addAll(java.util.Arrays.asList((Object[]) ids));
        } else if (ids instanceof java.util.Collection) {
            list.addAll((java.util.Collection<?>) ids);
        } else if (ids != null) {
            list.add(ids);
        }
        for (Object id : list) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", ((BasedataProp) row.getDynamicObjectType().getProperty("fbasedataid")).load(id));
        }
        return rows;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntryProp parent = parentEntryOf(entryKey);
        if (parent != null) {
            // a sub-entry: the rows under the parent entry's current row
            DynamicObjectCollection parents = dataEntity.getDynamicObjectCollection(parent.getName());
            int index = getEntryCurrentRowIndex(parent.getName());
            return index >= 0 && index < parents.size() ? parents.get(index).getDynamicObjectCollection(entryKey)
                    : new DynamicObjectCollection(((EntryProp) parent.getDynamicCollectionItemPropertyType()
                    .getProperty(entryKey)).getDynamicCollectionItemPropertyType(), null);
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** The entry whose rows hold the given sub-entry; null for a header entry or any other key. */
    private EntryProp parentEntryOf(String entryKey) {
        if (type.getProperty(entryKey) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp
                    && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(entryKey) instanceof EntryProp) {
                return (EntryProp) p;
            }
        }
        return null;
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

    /** A sub-entry row under the entry row parentRow; a header entry's row when the key is not a sub-entry. */
    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        EntryProp parent = parentEntryOf(entryKey);
        if (parent == null) {
            return getEntryRowEntity(entryKey, row);
        }
        return dataEntity.getDynamicObjectCollection(parent.getName()).get(parentRow).getDynamicObjectCollection(entryKey).get(row);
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
            added[i] = parentEntryOf(entryKey) == null ? new RowDataEntity(indexes[i], row)
                    : new RowDataEntity(indexes[i], getEntryCurrentRowIndex(parentEntryOf(entryKey).getName()), row);
        }
        currentRows.put(entryKey, indexes[count - 1]);
        dataChanged = true;
        EntryProp entryProp = (EntryProp) type.getProperty(entryKey);
        if (entryProp == null && parentEntryOf(entryKey) != null) {
            entryProp = (EntryProp) parentEntryOf(entryKey).getDynamicCollectionItemPropertyType().getProperty(entryKey);
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp, added);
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
        if (prop == null && parentEntryOf(entryKey) != null) {
            prop = (EntryProp) parentEntryOf(entryKey).getDynamicCollectionItemPropertyType().getProperty(entryKey);
        }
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
        if (view != null && initLevel == 0 && type.getProperty(entryKey) instanceof EntryProp) {
            kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs e =
                    new kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs((EntryProp) type.getProperty(entryKey));
            view.fire(p -> p.afterDeleteEntry(e));
        }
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

    /**
     * Does nothing in this stub; the platform's model stores its data in the page cache here, so
     * the page's next request finds it.
     */
    @Override
    public void updateCache() {
    }

    /** Forms opened through the host are opened by a person, never by an import. */
    @Override
    public boolean isFromImport() {
        return false;
    }

    /** A bill made by a convert (a draw) becomes the model's data. */
    @Override
    public void push(DynamicObject dataEntity) {
        setDataEntity(dataEntity);
    }
}
