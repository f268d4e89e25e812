// Stand-in for the host platform: a drop-down field's property; its value is the item's text value.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, String.class);
    }

    /** The designed items (registration "combo:value=caption,..."). */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
