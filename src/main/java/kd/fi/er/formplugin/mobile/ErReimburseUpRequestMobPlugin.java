package kd.fi.er.formplugin.mobile;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * The write-off (loan clearing) part of a mobile reimbursement bill.
 */
public class ErReimburseUpRequestMobPlugin {

    /**
     * Shows the write-off rows ("writeoffmoney") and their total label only while the bill has write-off rows;
     * hides them whenever asked to.
     */
    public static void hiddenOrShowWriteOff(IDataModel model, IFormView view, boolean hidden) {
        boolean visible = !hidden && model.getProperty("writeoffmoney") != null && model.getEntryRowCount("writeoffmoney") > 0;
        view.setVisible(visible, "writeoffmoney", "label_writeoff_account");
    }
}
