package kd.fi.er.formplugin.invoicecloud.v2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

/**
 * Relating a bill's expense (or trip item) rows and its invoice rows: the relation entry invoiceandexpense holds one
 * row per related pair (expenseentryid, invoiceentryid).
 */
public class RelateExpenseOrTripItemAndInvoiceUtil {

    /**
     * Relates each of the given expense rows with each of the given invoice rows, in place of the rows' former
     * relations; the expense rows take the invoices' numbers and codes and come from the invoice cloud (by hand when
     * they are left without invoices), and the invoice rows are marked as related or not.
     */
    public static void mapExpenseEntryAndInvoiceEntryBy(IFormView view, BillOfInvoice bill, List<Long> expenseEntryIds,
                                                        List<Long> invoiceEntryIds) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection relations = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        List<Integer> removed = new ArrayList<>();
        for (int i = 0; i < relations.size(); i++) {
            if (expenseEntryIds.contains(relations.get(i).getLong("expenseentryid"))) {
                removed.add(i);
            }
        }
        if (!removed.isEmpty()) {
            model.deleteEntryRows("invoiceandexpense", removed.stream().mapToInt(Integer::intValue).toArray());
        }
        for (Long expenseEntryId : expenseEntryIds) {
            for (Long invoiceEntryId : invoiceEntryIds) {
                int row = model.createNewEntryRow("invoiceandexpense");
                model.setValue("expenseentryid", expenseEntryId, row);
                model.setValue("invoiceentryid", invoiceEntryId, row);
            }
        }
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        String invoiceNos = invoiceEntrys.stream().filter(e -> invoiceEntryIds.contains(ErCommonUtils.getPk(e)))
                .map(e -> e.getString("invoiceno")).filter(no -> no != null && !no.trim().isEmpty())
                .collect(Collectors.joining(","));
        String invoiceCodes = invoiceEntrys.stream().filter(e -> invoiceEntryIds.contains(ErCommonUtils.getPk(e)))
                .map(e -> e.containsProperty("invoicecode") ? e.getString("invoicecode") : null)
                .filter(code -> code != null && !code.trim().isEmpty()).collect(Collectors.joining(","));
        String itemFrom = (invoiceEntryIds.isEmpty() ? ItemFrom.Manual : ItemFrom.InvoiceCloud).getValue();
        String expenseEntry = bill.getExpenseEntryEntityName();
        if (dataEntity.getDynamicObjectType().getProperty(expenseEntry) != null) {
            DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection(expenseEntry);
            for (int row = 0; row < expenseEntrys.size(); row++) {
                if (expenseEntryIds.contains(ErCommonUtils.getPk(expenseEntrys.get(row)))) {
                    set(model, "invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceNos), row, -1);
                    set(model, "invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceCodes), row, -1);
                    set(model, "itemfrom", itemFrom, row, -1);
                }
            }
        } else if (dataEntity.getDynamicObjectType().getProperty("tripentry") != null) {
            // trip item rows sit under the trip rows
            DynamicObjectCollection trips = dataEntity.getDynamicObjectCollection("tripentry");
            for (int tripRow = 0; tripRow < trips.size(); tripRow++) {
                DynamicObjectCollection items = trips.get(tripRow).getDynamicObjectCollection(expenseEntry);
                for (int row = 0; row < items.size(); row++) {
                    if (expenseEntryIds.contains(ErCommonUtils.getPk(items.get(row)))) {
                        set(model, "invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceNos), row, tripRow);
                        set(model, "invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceCodes), row, tripRow);
                        set(model, "itemfrom", itemFrom, row, tripRow);
                    }
                }
            }
        }
        updateIsMapExpense(view, dataEntity);
        InvoiceUtils2.clearCacheRelation();
    }

    /** Marks each invoice row of the bill as related to an expense row ("1") or not ("0"). */
    public static void updateIsMapExpense(IFormView view, DynamicObject dataEntity) {
        IDataModel model = view.getModel();
        if (model.getProperty("ismapexpense") == null) {
            return;
        }
        Set<Long> related = new HashSet<>();
        for (DynamicObject relation : dataEntity.getDynamicObjectCollection("invoiceandexpense")) {
            related.add(relation.getLong("invoiceentryid"));
        }
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (int row = 0; row < invoiceEntrys.size(); row++) {
            model.setValue("ismapexpense", related.contains(ErCommonUtils.getPk(invoiceEntrys.get(row))) ? "1" : "0", row);
        }
    }

    /**
     * Refreshes, on each of the given invoice rows, the amount of the expense rows related to it now: the invoice's
     * current expense amount, from the bill's relations grouped by invoice.
     */
    public static void updateInvoiceInfoCurrentExpenseAmountByInvoiceId(IFormView view, Set<Long> invoiceEntryIds) {
        if (invoiceEntryIds == null || invoiceEntryIds.isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(view);
        Map<Long, InvoiceRelation> invoiceGroups = InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_INVOICE);
        for (Long invoiceEntryId : invoiceEntryIds) {
            int[] indexes = InvoiceUtils2.getIndexes(model, "invoiceentry", Collections.singleton(invoiceEntryId));
            if (indexes.length == 0) {
                continue;
            }
            InvoiceRelation relation = invoiceGroups.get(invoiceEntryId);
            Set<Long> expenseIds = relation == null ? Collections.emptySet() : relation.getOtherViewIds();
            updateInvoiceInfoCurrentExpenseAmount(mappingType, model, expenseIds, indexes[0]);
        }
    }

    /**
     * Writes on the invoice row the current expense amount ("currentexpenseamount", where the form has it): the sum of
     * the approved amounts (the mapping's approve amount field) of the given expense (or trip item) rows.
     */
    public static void updateInvoiceInfoCurrentExpenseAmount(InvoiceBillMappingType mappingType, IDataModel model,
                                                             Set<Long> expenseIds, int invoiceIndex) {
        if (model.getProperty("currentexpenseamount") == null) {
            return;
        }
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject expense : expenseRows(model.getDataEntity(true), mappingType.expenseEntityKey)) {
            if (expenseIds.contains(ErCommonUtils.getPk(expense)) && expense.containsProperty(mappingType.approveAmountKey)) {
                BigDecimal approved = expense.getBigDecimal(mappingType.approveAmountKey);
                amount = amount.add(approved == null ? BigDecimal.ZERO : approved);
            }
        }
        model.setValue("currentexpenseamount", amount, invoiceIndex);
    }

    /**
     * On a click of an expense (or trip item) row, ticks the invoice rows related to the row clicked (the expense
     * entry's current row) in the invoice grid.
     */
    public static void selectedRelateInvoiceEntryByClickExpenseEntry(IFormView view, BillOfInvoice bill) {
        IDataModel model = view.getModel();
        String expenseEntry = bill.getExpenseEntryEntityName();
        int row = model.getEntryCurrentRowIndex(expenseEntry);
        EntryGrid invoiceGrid = view.getControl("invoiceentry");
        if (row < 0 || row >= model.getEntryRowCount(expenseEntry) || invoiceGrid == null) {
            return;
        }
        Object expenseId = model.getEntryRowEntity(expenseEntry, row).getPkValue();
        InvoiceRelation relation = InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_EXPENSE).get(expenseId);
        Set<Long> invoiceIds = relation == null ? Collections.emptySet() : relation.getOtherViewIds();
        invoiceGrid.selectRows(InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceIds));
    }

    /**
     * Drops the relations (invoiceandexpense) left by deleted rows: those whose expense (or trip item) row or
     * invoice row is no longer on the bill. The expense rows that lose an invoice keep the numbers and codes of the
     * invoices still related to them, and the invoice rows are marked again as related or not.
     */
    public static void clearDirtExpenseAndInvoiceEntry(IFormView view, BillOfInvoice bill) {
        IDataModel model = view.getModel();
        if (model.getProperty("invoiceandexpense") == null) {
            return;
        }
        DynamicObject dataEntity = model.getDataEntity(true);
        List<DynamicObject> expenses = expenseRows(dataEntity, bill.getExpenseEntryEntityName());
        Set<Long> expenseIds = expenses.stream().map(ErCommonUtils::getPk).collect(Collectors.toSet());
        Map<Long, DynamicObject> invoices = new java.util.HashMap<>();
        for (DynamicObject invoice : dataEntity.getDynamicObjectCollection("invoiceentry")) {
            invoices.put(ErCommonUtils.getPk(invoice), invoice);
        }
        DynamicObjectCollection relations = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        List<Integer> removed = new ArrayList<>();
        Set<Long> touched = new HashSet<>();
        for (int i = 0; i < relations.size(); i++) {
            long expenseId = relations.get(i).getLong("expenseentryid");
            if (!expenseIds.contains(expenseId) || !invoices.containsKey(relations.get(i).getLong("invoiceentryid"))) {
                removed.add(i);
                touched.add(expenseId);
            }
        }
        if (removed.isEmpty()) {
            return;
        }
        model.deleteEntryRows("invoiceandexpense", removed.stream().mapToInt(Integer::intValue).toArray());
        for (DynamicObject expense : expenses) {
            Long expenseId = ErCommonUtils.getPk(expense);
            if (!touched.contains(expenseId)) {
                continue;
            }
            List<DynamicObject> related = new ArrayList<>();
            for (DynamicObject relation : dataEntity.getDynamicObjectCollection("invoiceandexpense")) {
                if (expenseId.equals(relation.getLong("expenseentryid"))) {
                    related.add(invoices.get(relation.getLong("invoiceentryid")));
                }
            }
            String invoiceNos = related.stream().map(e -> e.getString("invoiceno"))
                    .filter(no -> no != null && !no.trim().isEmpty()).collect(Collectors.joining(","));
            String invoiceCodes = related.stream().map(e -> e.containsProperty("invoicecode") ? e.getString("invoicecode") : null)
                    .filter(code -> code != null && !code.trim().isEmpty()).collect(Collectors.joining(","));
            if (expense.containsProperty("invoiceno_entry")) {
                expense.set("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceNos));
            }
            if (expense.containsProperty("invoicelink")) {
                expense.set("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceCodes));
            }
        }
        updateIsMapExpense(view, dataEntity);
        InvoiceUtils2.clearCacheRelation();
        view.updateView();
    }

    /** The expense rows of the bill: the entry's rows, or for trip bills the item rows under every trip. */
    private static List<DynamicObject> expenseRows(DynamicObject dataEntity, String expenseEntry) {
        List<DynamicObject> rows = new ArrayList<>();
        if (dataEntity.getDynamicObjectType().getProperty(expenseEntry) != null) {
            rows.addAll(dataEntity.getDynamicObjectCollection(expenseEntry));
        } else if (dataEntity.getDynamicObjectType().getProperty("tripentry") != null) {
            for (DynamicObject trip : dataEntity.getDynamicObjectCollection("tripentry")) {
                rows.addAll(trip.getDynamicObjectCollection(expenseEntry));
            }
        }
        return rows;
    }

    private static void set(IDataModel model, String field, Object value, int row, int parentRow) {
        if (model.getProperty(field) == null) {
            return;
        }
        if (parentRow < 0) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value, row, parentRow);
        }
    }
}
