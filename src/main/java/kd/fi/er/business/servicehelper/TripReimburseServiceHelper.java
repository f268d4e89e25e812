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
     * The bill's expense amount ("expenseamount", where the bill has it): the sum of the amounts in the bill's
     * currency of the expense detail rows ("entryentity.entryamount") of all its trip entries.
     */
    public static void updateBillHeadAmount(DynamicObject bill) {
        if (!bill.containsProperty("expenseamount")) {
            return;
        }
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        for (DynamicObject tripEntry : bill.getDynamicObjectCollection("tripentry")) {
            for (DynamicObject detail : tripEntry.getDynamicObjectCollection("entryentity")) {
                total = total.add(detail.getBigDecimal("entryamount"));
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
    /**
     * A trip row's amount ("tripamount", where the row has it) becomes the sum of its expense rows' amounts in the
     * bill's currency ("entryamount"; a row without one counts 0).
     */
    public static void updateTripEntryAmountNew(DynamicObject tripEntry) {
        if (tripEntry == null || !tripEntry.containsProperty("tripamount")) {
            return;
        }
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (DynamicObject row : tripEntry.getDynamicObjectCollection("entryentity")) {
            java.math.BigDecimal amount = row.getBigDecimal("entryamount");
            sum = sum.add(amount == null ? java.math.BigDecimal.ZERO : amount);
        }
        tripEntry.set("tripamount", sum);
    }

    /**
     * The description ("description") names the bill's expense items: the header's ("headexpenseitem") and the
     * trips' ("tripexpenseitem"), each once, joined by "、". Nothing is written when the bill names none.
     */
    public static void writeDescription(kd.bos.entity.datamodel.IDataModel model) {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        java.util.List<Object> items = new java.util.ArrayList<>();
        if (model.getProperty("headexpenseitem") != null) {
            items.add(model.getValue("headexpenseitem"));
        }
        if (model.getProperty("tripexpenseitem") != null) {
            for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
                items.add(model.getValue("tripexpenseitem", i));
            }
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getString("name") != null) {
                names.add(((DynamicObject) item).getString("name"));
            }
        }
        if (!names.isEmpty()) {
            model.setValue("description", String.join("、", names));
        }
    }

    /**
     * A company change deletes the trip rows whose expense item ("tripexpenseitem") the new company may not use
     * (the items of er_tripexpenseitem its base data filter lets through). Tells whether any were.
     */
    public static boolean delTripItemByExpenseItem(kd.bos.entity.datamodel.IDataModel model, DynamicObject newCompany) {
        Long companyId = kd.fi.er.business.utils.ErCommonUtils.getPk(newCompany);
        if (companyId == null || model.getEntryRowCount("tripentry") == 0) {
            return false;
        }
        kd.bos.orm.query.QFilter filter = kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
        java.util.Set<Long> usable = new java.util.HashSet<>();
        for (DynamicObject item : kd.bos.servicehelper.QueryServiceHelper.query("er_tripexpenseitem", "id",
                filter == null ? null : new kd.bos.orm.query.QFilter[]{filter})) {
            usable.add(item.getLong("id"));
        }
        java.util.List<Integer> rows = new java.util.ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            Long itemId = kd.fi.er.business.utils.ErCommonUtils.getPk(model.getEntryRowEntity("tripentry", i).get("tripexpenseitem"));
            if (itemId != null && !usable.contains(itemId)) {
                rows.add(i);
            }
        }
        if (rows.isEmpty()) {
            return false;
        }
        model.deleteEntryRows("tripentry", rows.stream().mapToInt(Integer::intValue).toArray());
        return true;
    }
}
