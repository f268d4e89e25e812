// Stand-in for the host platform: the data behind a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.mvc.form.FormDataModel;

public class BillModel extends FormDataModel {
    public BillModel(MainEntityType type) {
        super(type);
    }

    /** The entry's current row (null when the entry has none). */
    public kd.bos.dataentity.entity.DynamicObject getEntryCurrentRow(String entryKey) {
        int row = getEntryCurrentRowIndex(entryKey);
        return row < 0 || row >= getEntryRowCount(entryKey) ? null : getEntryRowEntity(entryKey, row);
    }
}
