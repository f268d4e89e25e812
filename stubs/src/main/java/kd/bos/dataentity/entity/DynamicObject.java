// Stand-in for the host platform: a data entity holding values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                values.put(p.getName(), p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(itemType, this)
                        : new DynamicObjectCollection(itemType, this));
            } else if (!values.containsKey(p.getName()) && !p.getName().endsWith("_id")) {
                values.put(p.getName(), Values.defaultOf(p.getPropertyType()));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        String lower = name.toLowerCase();
        if (!lower.equals(name) && type.getProperty(name) == null) {
            // field names are not case-sensitive on the platform
            return get(lower);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty base = type.getProperty(name.substring(0, name.length() - 3));
            Object ref = values.get(base != null ? base.getName() : name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            return ref == null && type.getProperty(name) != null ? 0L : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        // property names are found whatever their case, as the platform does
        IDataEntityProperty named = type.getProperty(name);
        if (named != null && !named.getName().equals(name)) {
            return get(named.getName());
        }
        return null;
    }

    /** The value of the type's property at an index (in the type's property order). */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty named = type.getProperty(name);
        if (named != null && !named.getName().equals(name)) {
            // property names are found whatever their case, as the platform does
            set(named.getName(), value);
            return;
        }
        IDataEntityProperty prop = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (prop instanceof BasedataProp) {
            values.put(prop.getName(), ((BasedataProp) prop).load(this, value));
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        } else if (value instanceof java.util.List && type.getProperty(name) instanceof DynamicCollectionProperty) {
            // plain rows set on an entry or multi-select field become its rows
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            rows.clear();
            for (Object row : (java.util.List<?>) value) {
                rows.add((DynamicObject) row);
            }
            return;
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    /** The values as they are held, for the host's printing and saving. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
