package kd.fi.er.common.invoice.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Helpers over a bill's invoice entries.
 */
public class InvoiceUtils2 {

    /** The indexes of the entry's rows whose id is one of the given ids, in row order. */
    public static int[] getIndexes(IDataModel model, String entryKey, Set<?> ids) {
        List<Integer> found = new ArrayList<>();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (Object id : ids) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(id))) {
                    found.add(i);
                    break;
                }
            }
        }
        return found.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The entry's rows of the bill by their id. */
    public static java.util.Map<Long, DynamicObject> getEntryEntity(DynamicObject bill, String entryKey) {
        java.util.Map<Long, DynamicObject> rows = new java.util.LinkedHashMap<>();
        if (bill.containsProperty(entryKey)) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                rows.put(Long.valueOf(String.valueOf(row.getPkValue())), row);
            }
        }
        return rows;
    }

    /**
     * The bill's invoice relations (invoiceandexpense) as a map: by expense row id to its invoice row ids
     * (VIEW_EXPENSE), or by invoice row id to its expense row ids (VIEW_INVOICE).
     */
    public static java.util.Map<Long, Set<Long>> getRelationMap(DynamicObject bill,
                                                                kd.fi.er.common.invoice.model.RelationMainView view) {
        java.util.Map<Long, Set<Long>> map = new java.util.LinkedHashMap<>();
        if (!bill.containsProperty("invoiceandexpense")) {
            return map;
        }
        boolean byExpense = view == kd.fi.er.common.invoice.model.RelationMainView.VIEW_EXPENSE;
        for (DynamicObject relation : bill.getDynamicObjectCollection("invoiceandexpense")) {
            long expenseId = relation.getLong("expenseentryid");
            long invoiceId = relation.getLong("invoiceentryid");
            map.computeIfAbsent(byExpense ? expenseId : invoiceId, k -> new java.util.LinkedHashSet<>())
                    .add(byExpense ? invoiceId : expenseId);
        }
        return map;
    }

    /** The relation groups read so far, per page and side, until the relations change (clearCacheRelation). */
    private static final java.util.Map<Object, java.util.Map<kd.fi.er.common.invoice.model.RelationMainView,
            java.util.Map<Long, kd.fi.er.common.invoice.model.InvoiceRelation>>> RELATION_CACHE = new java.util.WeakHashMap<>();

    /**
     * The bill's invoice relations (its relation entry "invoiceandexpense") grouped by the main view's row id: by
     * expense row, each group holding the related invoice row ids, or by invoice row, holding the expense row ids. Read
     * once per page and kept until clearCacheRelation.
     */
    public static java.util.Map<Long, kd.fi.er.common.invoice.model.InvoiceRelation> getAllInvoiceRelationGroup(
            kd.bos.form.IFormView view, kd.fi.er.common.invoice.model.RelationMainView mainView) {
        synchronized (RELATION_CACHE) {
            java.util.Map<kd.fi.er.common.invoice.model.RelationMainView, java.util.Map<Long, kd.fi.er.common.invoice.model.InvoiceRelation>> byView =
                    RELATION_CACHE.computeIfAbsent(view, k -> new java.util.EnumMap<>(kd.fi.er.common.invoice.model.RelationMainView.class));
            java.util.Map<Long, kd.fi.er.common.invoice.model.InvoiceRelation> groups = byView.get(mainView);
            if (groups == null) {
                groups = readRelationGroup(view.getModel(), mainView);
                byView.put(mainView, groups);
            }
            return groups;
        }
    }

    /**
     * Drops relations kept for the request: the relation groups read before (after the relations of a bill changed);
     * getRelationMap reads afresh from the bill every time.
     */
    public static void clearCacheRelation() {
        synchronized (RELATION_CACHE) {
            RELATION_CACHE.clear();
        }
    }

    private static java.util.Map<Long, kd.fi.er.common.invoice.model.InvoiceRelation> readRelationGroup(IDataModel model,
            kd.fi.er.common.invoice.model.RelationMainView mainView) {
        java.util.Map<Long, kd.fi.er.common.invoice.model.InvoiceRelation> groups = new java.util.LinkedHashMap<>();
        if (model.getProperty("invoiceandexpense") == null) {
            return groups;
        }
        boolean byExpense = mainView == kd.fi.er.common.invoice.model.RelationMainView.VIEW_EXPENSE;
        for (DynamicObject relation : model.getDataEntity(true).getDynamicObjectCollection("invoiceandexpense")) {
            long expenseId = relation.getLong("expenseentryid");
            long invoiceId = relation.getLong("invoiceentryid");
            if (expenseId == 0L || invoiceId == 0L) {
                continue;
            }
            Long mainId = byExpense ? expenseId : invoiceId;
            groups.computeIfAbsent(mainId, id -> new kd.fi.er.common.invoice.model.InvoiceRelation(mainView, id))
                    .getOtherViewIds().add(byExpense ? invoiceId : expenseId);
        }
        return groups;
    }

    /** Drops row indexes kept for the entry; getIndexes reads the rows afresh every time, so none are kept. */
    public static void clearIndexesCache(String entryKey) {
    }

    /**
     * The relation of one row of the main view (an expense row or an invoice row, by id), with how it is matched
     * (ItemInvoiceRelationEnum, counting the rows on both sides); null when the row has no relation.
     */
    public static kd.fi.er.common.invoice.model.InvoiceRelation getInvoiceRelation(kd.bos.form.IFormView view,
            kd.fi.er.common.invoice.model.RelationMainView mainView, Long mainViewId) {
        java.util.Map<Long, kd.fi.er.common.invoice.model.InvoiceRelation> groups = getAllInvoiceRelationGroup(view, mainView);
        kd.fi.er.common.invoice.model.InvoiceRelation relation = groups.get(mainViewId);
        if (relation == null) {
            return null;
        }
        kd.fi.er.common.invoice.model.RelationMainView otherView =
                mainView == kd.fi.er.common.invoice.model.RelationMainView.VIEW_EXPENSE
                        ? kd.fi.er.common.invoice.model.RelationMainView.VIEW_INVOICE
                        : kd.fi.er.common.invoice.model.RelationMainView.VIEW_EXPENSE;
        java.util.Map<Long, kd.fi.er.common.invoice.model.InvoiceRelation> otherGroups = getAllInvoiceRelationGroup(view, otherView);
        // The other side's rows of this relation: of one row's relation, the rows it is related to, and all rows
        // those are related to in turn.
        Set<Long> mainIds = new java.util.LinkedHashSet<>();
        for (Long otherId : relation.getOtherViewIds()) {
            kd.fi.er.common.invoice.model.InvoiceRelation back = otherGroups.get(otherId);
            if (back != null) {
                mainIds.addAll(back.getOtherViewIds());
            }
        }
        boolean manyMain = mainIds.size() > 1;
        boolean manyOther = relation.getOtherViewIds().size() > 1;
        boolean byExpense = mainView == kd.fi.er.common.invoice.model.RelationMainView.VIEW_EXPENSE;
        boolean manyExpense = byExpense ? manyMain : manyOther;
        boolean manyInvoice = byExpense ? manyOther : manyMain;
        relation.setRelationEnum(manyExpense
                ? (manyInvoice ? kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum.IsNForN
                        : kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum.IsNForOne)
                : (manyInvoice ? kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum.IsOneForN
                        : kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum.IsOneForOne));
        return relation;
    }

    /**
     * As getInvoiceRelation, with the related rows of the other view filled in (getOtherViewModels): the invoice
     * rows (invoiceentry) of an expense row, or the expense rows of an invoice row, found under the mapping's expense
     * entry (under each parent row where it hangs under one).
     */
    public static kd.fi.er.common.invoice.model.InvoiceRelation getInvoiceRelation(kd.bos.form.IFormView view,
            kd.fi.er.common.invoice.model.RelationMainView mainView, Long mainViewId,
            kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType mappingType) {
        kd.fi.er.common.invoice.model.InvoiceRelation relation = getInvoiceRelation(view, mainView, mainViewId);
        if (relation == null) {
            return null;
        }
        IDataModel model = view.getModel();
        Set<Long> otherIds = relation.getOtherViewIds();
        relation.getOtherViewModels().clear();
        if (mainView == kd.fi.er.common.invoice.model.RelationMainView.VIEW_EXPENSE) {
            DynamicObjectCollection invoices = model.getEntryEntity("invoiceentry");
            for (int i = 0; i < invoices.size(); i++) {
                if (otherIds.contains(invoices.get(i).getLong("id"))) {
                    relation.getOtherViewModels().add(new kd.fi.er.common.utils.DetailExpenseModel(invoices.get(i), i, -1));
                }
            }
            return relation;
        }
        DynamicObject bill = model.getDataEntity(true);
        String entryKey = mappingType.expenseEntityKey;
        if (bill.containsProperty(entryKey)) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            for (int i = 0; i < rows.size(); i++) {
                if (otherIds.contains(rows.get(i).getLong("id"))) {
                    relation.getOtherViewModels().add(new kd.fi.er.common.utils.DetailExpenseModel(rows.get(i), i, -1));
                }
            }
            return relation;
        }
        for (String key : bill.values().keySet()) {
            Object value = bill.get(key);
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection parents = (DynamicObjectCollection) value;
            for (int p = 0; p < parents.size(); p++) {
                if (!parents.get(p).containsProperty(entryKey)) {
                    continue;
                }
                DynamicObjectCollection rows = parents.get(p).getDynamicObjectCollection(entryKey);
                for (int i = 0; i < rows.size(); i++) {
                    if (otherIds.contains(rows.get(i).getLong("id"))) {
                        relation.getOtherViewModels().add(new kd.fi.er.common.utils.DetailExpenseModel(rows.get(i), i, p));
                    }
                }
            }
        }
        return relation;
    }
}
