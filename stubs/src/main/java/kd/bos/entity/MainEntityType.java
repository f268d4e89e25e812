// Stand-in for the host platform: the type of a bill or basedata entity, named by its number.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The bill's own type and its entries' and sub-entries' row types, by key. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    private static void addEntries(DynamicObjectType type, Map<String, DynamicObjectType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                all.put(p.getName(), rowType);
                addEntries(rowType, all);
            }
        }
    }

    /** The entity's display name: its registration's "name", else its number. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        com.alibaba.fastjson.JSONObject f = host.Meta.file(getName());
        return new kd.bos.dataentity.entity.LocaleString(f != null && f.getString("name") != null ? f.getString("name") : getName());
    }

    /** The fields of the bill and of its entries, by key (entries themselves left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicObjectType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }
}
