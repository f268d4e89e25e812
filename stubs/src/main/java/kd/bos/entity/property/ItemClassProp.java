// Stand-in for the host platform: an item-class field, a reference to a row of the entity its type field names.
package kd.bos.entity.property;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }

    /** The referenced row of the entity the type value names (e.g. bd_supplier); nothing without a type. */
    public DynamicObject loadOfType(Object type, Object idOrRow) {
        return type == null || StringUtils.isBlank(type.toString()) ? null : loadFrom(type.toString(), idOrRow);
    }

    @Override
    public DynamicObject load(DynamicObject holder, Object idOrRow) {
        return loadOfType(holder.get(typePropName), idOrRow);
    }
}
