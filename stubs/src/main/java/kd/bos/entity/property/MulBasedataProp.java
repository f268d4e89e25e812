// Stand-in for the host platform: a multi-select basedata field, rows whose "fbasedataid" references the entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    public MulBasedataProp(String name, String entity) {
        super(name, itemType(name, entity));
    }

    private static DynamicObjectType itemType(String name, String entity) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new DynamicProperty("id", Long.class));
        type.addProperty(new BasedataProp("fbasedataid", entity));
        type.addProperty(new DynamicProperty("fbasedataid_id", Long.class));
        return type;
    }
}
