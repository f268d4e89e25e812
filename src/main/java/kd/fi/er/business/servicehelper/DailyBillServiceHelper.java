package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * Rules shared by the expense bills' edit forms.
 */
public class DailyBillServiceHelper {

    /** Whether the bill is a new (card-grid) trip reimbursement, which keeps its currencies on the expense rows. */
    public static boolean isNewTripReim(IDataModel model) {
        return model != null && ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName());
    }

    /** Whether the bill is a new (card-grid) trip reimbursement. */
    public static boolean isNewTripReim(DynamicObject bill) {
        return bill != null && ErEntityTypeUtils.isCardGridTripReimburseBill(bill.getDataEntityType().getName());
    }

    /**
     * After the company, cost company or applier changed: the bill's currency becomes the base currency of its
     * company and cost company (left as it is while the bill has no company).
     */
    public static void refreshCurrency(kd.bos.form.IFormView view, kd.bos.entity.datamodel.events.ChangeData[] changes) {
        DynamicObject company = (DynamicObject) view.getModel().getValue("company");
        if (company == null || company.getPkValue() == null) {
            return;
        }
        Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, view.getModel().getValue("costcompany"));
        if (currencyId != null) {
            view.getModel().setValue("currency", currencyId);
        }
    }
}
