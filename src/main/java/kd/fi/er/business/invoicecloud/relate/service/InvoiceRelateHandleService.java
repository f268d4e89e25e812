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
