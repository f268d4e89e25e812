package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.AmountChangeUtil;

/**
 * What a mobile trip reimbursement does after one of its trips was edited.
 */
public class TripReimburseFormPluginUtil {

    /**
     * Each trip row totals its expense rows again, then the bill's totals, and, unless the bill is empty of
     * trips, the amount to pay follows (by the bill's loan check type).
     */
    public static void afterEditTrip(AbstractFormPlugin plugin, IDataModel model) {
        int tripCount = model.getEntryRowCount("tripentry");
        for (int i = 0; i < tripCount; i++) {
            AmountChangeUtil.updateTripEntryAndHeadAmount(plugin.getView(), model, i);
        }
        if (tripCount > 0 && model.getProperty("encashamount") != null) {
            AmountChangeUtil.refreshPayAmount(plugin.getView(), model, (String) model.getValue("loanchecktype"));
        } else if (model.getProperty("encashamount") != null) {
            model.setValue("encashamount", BigDecimal.ZERO);
        }
    }
}
