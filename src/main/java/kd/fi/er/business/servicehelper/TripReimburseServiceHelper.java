package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Work on the trip entries of trip reimbursement bills.
 */
public class TripReimburseServiceHelper {

    /** Numbers the trip entries 1, 2, ... in their order, after rows were added or split. */
    public static void adjuestTripEntrys(DynamicObjectCollection tripEntrys) {
        int seq = 1;
        for (DynamicObject tripEntry : tripEntrys) {
            tripEntry.set("seq", seq++);
        }
    }

    /**
     * Each trip row's amount ("tripamount") becomes the sum of its expense rows' amounts ("entryamount"); a
     * trip row without expense rows keeps its amount.
     */
    public static void updateTripEntryAmount(kd.bos.entity.datamodel.IDataModel model) {
        int tripRows = model.getEntryRowCount("tripentry");
        for (int i = 0; i < tripRows; i++) {
            DynamicObject trip = model.getEntryRowEntity("tripentry", i);
            if (!trip.containsProperty("entryentity") || trip.getDynamicObjectCollection("entryentity").isEmpty()) {
                continue;
            }
            java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
            for (DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
                sum = sum.add(row.getBigDecimal("entryamount"));
            }
            model.setValue("tripamount", sum, i);
        }
    }

    /**
     * The bill's expense amount ("expenseamount", where the bill has it): the sum of the amounts of the expense
     * detail rows ("entryentity.orientryamount") of all its trip entries.
     */
    public static void updateBillHeadAmount(DynamicObject bill) {
        if (!bill.containsProperty("expenseamount")) {
            return;
        }
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        for (DynamicObject tripEntry : bill.getDynamicObjectCollection("tripentry")) {
            for (DynamicObject detail : tripEntry.getDynamicObjectCollection("entryentity")) {
                total = total.add(detail.getBigDecimal("orientryamount"));
            }
        }
        bill.set("expenseamount", total);
    }

    /**
     * Expense rows without a currency ("entrycurrency") take their trip's ("tripcurrency"), else the bill's
     * ("currency"); a row in the bill's currency without a rate ("exchangerate") has rate 1. Written on the rows.
     */
    public static void handleExpenseFieldDefaultValue(kd.bos.entity.datamodel.IDataModel model) {
        Object currency = model.getValue("currency");
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            DynamicObject trip = model.getEntryRowEntity("tripentry", i);
            if (!trip.containsProperty("entryentity")) {
                continue;
            }
            Object tripCurrency = trip.containsProperty("tripcurrency") && trip.get("tripcurrency") != null ? trip.get("tripcurrency") : currency;
            for (DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
                if (row.containsProperty("entrycurrency") && row.get("entrycurrency") == null && tripCurrency != null) {
                    row.set("entrycurrency", tripCurrency);
                }
                if (row.containsProperty("exchangerate") && row.get("exchangerate") == null && currency != null
                        && kd.fi.er.business.utils.ErCommonUtils.getPk(currency).equals(kd.fi.er.business.utils.ErCommonUtils.getPk(row.get("entrycurrency")))) {
                    row.set("exchangerate", java.math.BigDecimal.ONE);
                }
            }
        }
    }
}
