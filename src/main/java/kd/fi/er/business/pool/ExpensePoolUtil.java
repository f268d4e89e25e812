package kd.fi.er.business.pool;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.AmountChangeUtil;

/**
 * A trip reimbursement that took expense records from the record pool (its expense rows' "wbsrcbillid").
 */
public class ExpensePoolUtil {

    /**
     * A new bill made by pushing pool records: its totals and amount to pay follow the records' rows (see
     * afterDrawRefreshBillInfo). Other bills are left as they are.
     */
    public static void afterPushRefreshBillInfo(IFormView view) {
        if (view.getFormShowParameter().getStatus() != OperationStatus.ADDNEW || !holdsRecords(view.getModel())) {
            return;
        }
        afterDrawRefreshBillInfo(view);
    }

    /** After records were drawn into the bill: each trip's and the bill's totals, then the amount to pay. */
    public static void afterDrawRefreshBillInfo(IFormView view) {
        IDataModel model = view.getModel();
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            AmountChangeUtil.updateTripEntryAndHeadAmount(view, model, i);
        }
        if (model.getProperty("encashamount") != null) {
            AmountChangeUtil.refreshPayAmount(view, model, (String) model.getValue("loanchecktype"));
        }
    }

    private static boolean holdsRecords(IDataModel model) {
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            DynamicObject trip = model.getEntryRowEntity("tripentry", i);
            if (!trip.containsProperty("entryentity")) {
                continue;
            }
            for (DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
                if (row.containsProperty("wbsrcbillid") && row.getLong("wbsrcbillid") != 0L) {
                    return true;
                }
            }
        }
        return false;
    }
}
