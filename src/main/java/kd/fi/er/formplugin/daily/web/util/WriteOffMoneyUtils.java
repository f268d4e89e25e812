package kd.fi.er.formplugin.daily.web.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * The write-off rows ("writeoffmoney") of reimbursement bills.
 */
public class WriteOffMoneyUtils {

    /** Orders the write-off rows by the number of the loan they write off, keeping the order within one loan. */
    public static void sortWriteOffEntry(IFormView view) {
        if (view.getModel().getProperty("writeoffmoney") == null) {
            return;
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity("writeoffmoney");
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparing(row -> row.getString("loanbillnov1") == null ? "" : row.getString("loanbillnov1")));
        rows.clear();
        int seq = 1;
        for (DynamicObject row : sorted) {
            row.set("seq", seq++);
            rows.add(row);
        }
        view.updateView("writeoffmoney");
    }
}
