// Stand-in for the host platform: a property referring to a row of another entity.
package kd.bos.entity.property;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The referenced row for an id, a row or nothing. */
    public DynamicObject load(Object idOrRow) {
        return loadFrom(baseEntityId, idOrRow);
    }

    /** The referenced row for an id, a row or nothing, as the value of this field of the holder (a bill or a row). */
    public DynamicObject load(DynamicObject holder, Object idOrRow) {
        return load(idOrRow);
    }

    protected DynamicObject loadFrom(String entity, Object idOrRow) {
        if (idOrRow == null || idOrRow instanceof DynamicObject) {
            return (DynamicObject) idOrRow;
        }
        if (idOrRow instanceof Number && ((Number) idOrRow).longValue() == 0L || "".equals(idOrRow)) {
            return null;
        }
        return Store.current().loadRef(entity, idOrRow);
    }

    /**
     * The field's default value setting: the registration's "defaults": {field: {"id": ...}} of the entity
     * holding it; null when it declares none.
     */
    public FieldDefValue getDefValue2() {
        com.alibaba.fastjson.JSONObject f = getParent() == null ? null : host.Meta.file(getParent().getName());
        com.alibaba.fastjson.JSONObject defaults = f == null ? null : f.getJSONObject("defaults");
        return defaults == null || defaults.get(getName()) == null ? null : new FieldDefValue(defaults.getString(getName()));
    }
}
