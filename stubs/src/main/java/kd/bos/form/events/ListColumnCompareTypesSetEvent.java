// Stand-in for the host platform: a list column's compare choices (its drop-down items) are being set.
package kd.bos.form.events;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ListColumnCompareTypesSetEvent {
    private final String listFieldKey;
    private List<ValueMapItem> comboItems;

    public ListColumnCompareTypesSetEvent(String listFieldKey, List<ValueMapItem> comboItems) {
        this.listFieldKey = listFieldKey;
        this.comboItems = comboItems;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
