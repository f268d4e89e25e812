/*
 * Sets a detail row's isover flag to "1" or "0" through the trip standard control service chosen
 * by the row's expense item attribute.
 */
package kd.fi.er.formplugin.amount.trip.control.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public class CalcTripOverStdFormPluginContext extends AbstractTripBillStructTemplateContext {

    private static Log logger = LogFactory.getLog(CalcTripOverStdFormPluginContext.class);
    public CalcTripOverStdFormPluginContext(IFormView view) {
        super(view);
    }

    @Override
    protected void doExecute(int detailEntryIndex, int tripEntryIndex) {
        DynamicObject entry = null;
        try {
            // If the lookup fails, it is logged and the row keeps its current isover value.
            entry = getModel().getEntryRowEntity("entryentity", detailEntryIndex, tripEntryIndex);
        } catch (Exception e) {
            logger.warn("getEntryRowEntity error,{},{}", tripEntryIndex, detailEntryIndex);
        }
        if (entry != null) {
            DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
            if (tripExpenseItem != null) {
                ITripStandControlService tripStandControlService = TripStandControlServiceFactory.getInstance(tripExpenseItem.getString("attribute"));
                if (tripStandControlService != null) {
                    DetailEntryDynamicObjectWrapper entryWrapper = new DetailEntryDynamicObjectWrapper(entry);
                    boolean outStd = tripStandControlService.calcOutStdCtrl(entryWrapper);
                    // The over-standard check runs only when calcOutStdCtrl is false. A true
                    // result falls through to "0", and so does a missing service, so every row
                    // that has an expense item gets a value.
                    if (!outStd) {
                        getModel().setValue("isover", tripStandControlService.calcOverStd(entryWrapper) ? "1" : "0", detailEntryIndex, tripEntryIndex);
                        return;
                    }
                }

                getModel().setValue("isover", "0", detailEntryIndex, tripEntryIndex);
            }
        }
    }


}
