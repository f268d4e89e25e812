/*
 * Handles a bill form's invoice entry: the invoice panel folds when the bill has no invoice rows,
 * and chosen invoices can be related to chosen expense detail rows. Relating first hands the
 * detail and invoice ids to InvoiceRelateHandleService. Afterwards each chosen detail row's
 * invoice number field is rebuilt by matching the pairs in the relation entry "invoiceandexpense"
 * against the rows of "invoiceentry".
 */
package kd.fi.er.business.utils.invoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.fi.er.business.invoicecloud.relate.service.InvoiceRelateHandleService;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.utils.DetailExpenseModel;

/**
 * Helpers of a bill's invoice entry on its form.
 */
public class InvoiceHelper {

    private static final String INVOICE_CONTAINER = "invoice_entry_container";

    /** Opens the bill's invoice panel when the bill has invoice rows, and folds it when it has none. */
    public static void setInvoiceContainCollapse(IFormView view) {
        IDataModel model = view.getModel();
        // A form without the invoice entry counts as having no rows, so its panel folds.
        int count = model.getProperty("invoiceentry") == null ? 0 : model.getEntryRowCount("invoiceentry");
        Control control = view.getControl(INVOICE_CONTAINER);
        // A control of any other type is left unchanged.
        if (control instanceof AdvContainer) {
            ((AdvContainer) control).setCollapse(count == 0);
        }
    }

    /**
     * Relates the chosen invoice rows (by id) to the chosen expense detail rows: the relation entry gets the pairs,
     * and each detail row shows the numbers of the invoices it now has.
     */
    public static void selectRelateInvoice(IFormView view, InvoiceBillMappingType mappingType, List<Long> invoiceIds,
                                           List<DetailExpenseModel> expenseModels) {
        // With a null or empty list on either side, nothing is related and the relation service is
        // not called.
        if (invoiceIds == null || invoiceIds.isEmpty() || expenseModels == null || expenseModels.isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        Set<Long> expenseIds = new HashSet<>();
        for (DetailExpenseModel expenseModel : expenseModels) {
            // Detail rows are identified by their primary keys; a row chosen twice gives one id.
            expenseIds.add((Long) expenseModel.getDynamicObject().getPkValue());
        }
        // This runs before the loop below, which reads the relation entry only after the call.
        new InvoiceRelateHandleService(view, expenseIds, new HashSet<>(invoiceIds)).handle();
        // Without a mapping type, the detail rows are treated as sub-entry rows of "entryentity",
        // so setting them needs the parent row index.
        String entity = mappingType == null ? "entryentity" : mappingType.expenseEntityKey;
        // Forms without the number field stop once the rows are related.
        if (model.getProperty("invoiceno_entry") == null) {
            return;
        }
        for (DetailExpenseModel expenseModel : expenseModels) {
            Set<Long> related = relatedInvoices(model, (Long) expenseModel.getDynamicObject().getPkValue());
            List<String> numbers = new ArrayList<>();
            // Numbers follow the order of the invoice rows, not the chosen ids; for example, rows
            // A (id 1) and B (id 2), both related, give "A,B".
            for (DynamicObject invoice : model.getEntryEntity("invoiceentry")) {
                if (related.contains(invoice.getPkValue())) {
                    numbers.add(invoice.getString("invoiceno"));
                }
            }
            String invoiceNo = InvoiceUtils.getLimitedInvoiceNo(String.join(",", numbers));
            if ("entryentity".equals(entity)) {
                model.setValue("invoiceno_entry", invoiceNo, expenseModel.getRowIndex(), expenseModel.getParentRowIndex());
            } else {
                model.setValue("invoiceno_entry", invoiceNo, expenseModel.getRowIndex());
            }
        }
    }

    private static Set<Long> relatedInvoices(IDataModel model, Long expenseId) {
        if (model.getProperty("invoiceandexpense") == null) {
            return Collections.emptySet();
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject relation : model.getEntryEntity("invoiceandexpense")) {
            // The ids are matched with Long.equals, so a stored value of another numeric type
            // never matches.
            if (expenseId.equals(relation.get("expenseentryid"))) {
                ids.add((Long) relation.get("invoiceentryid"));
            }
        }
        return ids;
    }
}
