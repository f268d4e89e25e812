// Stand-in for the host platform: the rows a person ticked in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }

    /** The ticked rows, one per bill (a bill ticked on several entry rows counts once). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (ListSelectedRow row : this) {
            if (seen.add(String.valueOf(row.getPrimaryKeyValue()))) {
                bills.add(row);
            }
        }
        return bills;
    }

    /** The entry row keys of the picked rows (for lists of entry rows). */
    public Object[] getEntryPrimaryKeyValues() {
        Object[] keys = new Object[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getEntryPrimaryKeyValue();
        }
        return keys;
    }
}
