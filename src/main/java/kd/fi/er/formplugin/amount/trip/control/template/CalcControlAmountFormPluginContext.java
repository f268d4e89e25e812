/*
 * Recomputes one detail row's control amount, and flags derived from it, through the trip standard
 * control service chosen by the row's expense item attribute. Every result is written back at the
 * given detail and trip indexes. For control type 1 or 3 the amount is also copied into the
 * entered amounts, and the client is asked to refresh the entry. A balance distance is written
 * only when the trip row has an end date and the bill status is A, B, C or D.
 */
package kd.fi.er.formplugin.amount.trip.control.template;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public class CalcControlAmountFormPluginContext extends AbstractTripBillStructTemplateContext {


    private static Log logger = LogFactory.getLog(CalcControlAmountFormPluginContext.class);
    public CalcControlAmountFormPluginContext(IFormView view) {
        super(view);
    }

    @Override
    protected void doExecute(int detailEntryIndex, int tripEntryIndex) {
        DynamicObject entry = null;
        try {
            // A failed lookup is only logged; entry stays null and the row is left unchanged.
            entry = getModel().getEntryRowEntity("entryentity", detailEntryIndex, tripEntryIndex);
        } catch (Exception e) {
            logger.warn("getEntryRowEntity error,{},{}", tripEntryIndex, detailEntryIndex);
        }
        if (entry != null) {
            DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
            if (tripExpenseItem != null) {
                // If no service exists for the attribute, nothing is written for this row.
                ITripStandControlService tripStandControlService = TripStandControlServiceFactory.getInstance(tripExpenseItem.getString("attribute"));
                if (tripStandControlService != null) {
                    DetailEntryDynamicObjectWrapper entryWrapper = new DetailEntryDynamicObjectWrapper(entry);
                    BigDecimal controlAmt = tripStandControlService.calcControlAmt(entryWrapper);
                    getModel().setValue("controlamt", controlAmt, detailEntryIndex, tripEntryIndex);
                    // Only ctrltype 1 or 3 overwrite the row's amounts with controlAmt; other
                    // types keep only controlamt. A null ctrltype gives false.
                    if (needAutoFill(tripExpenseItem.getString("ctrltype"))) {
                        Object stdentrycurreny = entry.get("stdentrycurrency");
                        // The entry currency is overwritten only when the row has a standard
                        // currency, so a null value keeps the one the user chose.
                        if (stdentrycurreny != null) {
                            getModel().setValue("entrycurrency", stdentrycurreny, detailEntryIndex, tripEntryIndex);
                        }
                        logger.info("获取当前索引值： rowIndex:{}, parentIndex:{}",detailEntryIndex, tripEntryIndex);
                        getModel().setValue("orientryamount", controlAmt, detailEntryIndex, tripEntryIndex);
                        // orientryappamount is written only when the model defines that property.
                        if (getModel().getProperty("orientryappamount") != null) {
                            getModel().setValue("orientryappamount", controlAmt, detailEntryIndex, tripEntryIndex);
                        }
                        getView().addClientCallBack("refreshEntryEntity");
                    }
                    getModel().setValue("useroutstdctrl", tripStandControlService.calcOutStdCtrl(entryWrapper), detailEntryIndex, tripEntryIndex);
                    // The end date is read from the trip row, not from the detail row.
                    Date enddate = (Date) getModel().getValue("enddate", tripEntryIndex);
                    if (enddate != null && ("A".equals(getModel().getValue("billstatus"))
                        || "B".equals(getModel().getValue("billstatus")) || "C".equals(getModel().getValue("billstatus"))
                        || "D".equals(getModel().getValue("billstatus")))) {
                        // The card grid key is passed to the service together with the trip end
                        // date.
                        BigDecimal balanceDistance = tripStandControlService.getBalanceControlDistance(entryWrapper, "er_tripreimburse_cardgrid", enddate);
                        if (getModel().getProperty("balancedistance") != null) {
                            getModel().setValue("balancedistance", balanceDistance, detailEntryIndex, tripEntryIndex);
                        }
                    }
                }
            }
        }
    }

    private boolean needAutoFill(String ctrltype) {
        return "1".equals(ctrltype) || "3".equals(ctrltype);
    }
}
