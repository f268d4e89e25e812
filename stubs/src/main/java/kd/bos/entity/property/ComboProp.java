// Stand-in for the host platform: a drop-down field's property; its value is the item's text value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    public ComboProp(String name) {
        super(name, String.class);
    }
}
