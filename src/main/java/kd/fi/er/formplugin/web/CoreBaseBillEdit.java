package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * The base of the expense app's bill edit forms: a new bill starts from its applier (the current user), and
 * trip bills total their trips.
 */
public class CoreBaseBillEdit extends AbstractBillPlugIn {

    /**
     * A new bill takes the current user's defaults (applier, department, company, cost bearers, currency,
     * phone, position) into the fields it has, as its starting values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        Map<String, Object> defaults = CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());
        model.beginInit();
        for (Map.Entry<String, Object> value : defaults.entrySet()) {
            if (model.getProperty(value.getKey()) != null) {
                model.setValue(value.getKey(), value.getValue());
            }
        }
        model.endInit();
    }

    /** The bill's amount ("amount") is the sum of its trips' amounts ("tripamount"). */
    protected void sumTirpEntryAmount() {
        IDataModel model = getModel();
        if (model.getProperty("amount") == null) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            Object amount = model.getValue("tripamount", i);
            sum = sum.add(amount instanceof BigDecimal ? (BigDecimal) amount : BigDecimal.ZERO);
        }
        model.setValue("amount", sum);
    }
}
