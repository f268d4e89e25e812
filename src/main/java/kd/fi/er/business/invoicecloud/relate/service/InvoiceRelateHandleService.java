package kd.fi.er.business.invoicecloud.relate.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Relates invoice rows of a bill to its expense rows: the relation entry (invoiceandexpense) gets one row per
 * expense row and invoice, unless the pair is already related.
 */
public class InvoiceRelateHandleService {

    private final IFormView view;
    private final Set<Long> expenseIds;
    private final Set<Long> invoiceIds;

    public InvoiceRelateHandleService(IFormView view, Set<Long> expenseIds, Set<Long> invoiceIds) {
        this.view = view;
        this.expenseIds = expenseIds;
        this.invoiceIds = invoiceIds;
    }

    /**
     * Relates the rows a person ticked: the expense (or trip item) rows ticked in the bill's expense grid with the
     * invoice rows ticked in its invoice grid.
     */
    public InvoiceRelateHandleService(IFormView view) {
        this(view, selectedIds(view, kd.fi.er.business.utils.ErEntityTypeUtils.getInvoiceMappingType(view).expenseEntityKey),
                selectedIds(view, "invoiceentry"));
    }

    /** The ids of the rows ticked in the grid of the entry (none without such a grid). */
    private static Set<Long> selectedIds(IFormView view, String entryKey) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        Object grid = view.getControl(entryKey);
        if (!(grid instanceof kd.bos.form.control.AbstractGrid)) {
            return ids;
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        for (int row : ((kd.bos.form.control.AbstractGrid) grid).getSelectRows()) {
            if (row >= 0 && row < rows.size()) {
                ids.add((Long) rows.get(row).getPkValue());
            }
        }
        return ids;
    }

    public void handle() {
        IDataModel model = view.getModel();
        if (model.getProperty("invoiceandexpense") == null || expenseIds == null || invoiceIds == null) {
            return;
        }
        DynamicObjectCollection relations = model.getEntryEntity("invoiceandexpense");
        for (Long expenseId : expenseIds) {
            for (Long invoiceId : invoiceIds) {
                if (related(relations, expenseId, invoiceId)) {
                    continue;
                }
                int row = model.createNewEntryRow("invoiceandexpense");
                model.setValue("expenseentryid", expenseId, row);
                model.setValue("invoiceentryid", invoiceId, row);
                // the bill's relations changed: the relation groups read before are stale
                kd.fi.er.common.invoice.utils.InvoiceUtils2.clearCacheRelation();
            }
        }
    }

    private static boolean related(DynamicObjectCollection relations, Long expenseId, Long invoiceId) {
        for (DynamicObject relation : relations) {
            if (expenseId.equals(relation.get("expenseentryid")) && invoiceId.equals(relation.get("invoiceentryid"))) {
                return true;
            }
        }
        return false;
    }
}
