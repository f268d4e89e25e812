package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

/**
 * The totals shown on trip bills.
 */
public class CalculateTripSumUtil {

    /** The trip total label ("tripsumlabel") shows the trip row's amount ("tripamount") in the bill's currency. */
    public static void setTripSumLabel(IFormView view, int tripRowIndex) {
        IDataModel model = view.getModel();
        Label label = view.getControl("tripsumlabel");
        if (label == null || tripRowIndex < 0 || tripRowIndex >= model.getEntryRowCount("tripentry")) {
            return;
        }
        Object amount = model.getValue("tripamount", tripRowIndex);
        label.setText(AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(),
                (DynamicObject) model.getValue("currency"), amount instanceof BigDecimal ? (BigDecimal) amount : BigDecimal.ZERO));
    }
}
