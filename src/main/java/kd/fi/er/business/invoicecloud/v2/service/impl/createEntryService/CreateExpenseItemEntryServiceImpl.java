/*
 * Takes the extended view's model from the context and, when the bill has an expense entry,
 * appends one new row for each group in the merged-invoice map, in the map's iteration order. Rows
 * already on the bill are left as they are. Each field goes through set, which skips fields the
 * bill lacks.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Creates one expense row (expenseentryentity) per group of merged invoices: the group's reimbursable amount, its
 * invoice numbers, the row's source, the invoice cloud, and, when the import uses the expense date, its expense date
 * ("happendate"), the group's earliest invoice date.
 */
public class CreateExpenseItemEntryServiceImpl implements IInvoiceService {

    private final InvoiceContext context;

    public CreateExpenseItemEntryServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        IDataModel model = context.getExtView().getModel();
        if (model.getProperty("expenseentryentity") == null) {
            return;
        }
        // Each group fills exactly one new row, however many invoices it holds.
        for (List<InvoiceEntryBO> group : context.getMergedInvoices().values()) {
            int row = model.createNewEntryRow("expenseentryentity");
            // Offsets of 100.00 and 20.50 give 120.50, and numbers "A" and "B" give "A,B". An
            // empty group gives zero and an empty string.
            BigDecimal amount = group.stream().map(InvoiceEntryBO::getOffsetAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            String invoiceNos = group.stream().map(InvoiceEntryBO::getInvoiceNo).collect(Collectors.joining(","));
            set(model, "expenseamount", amount, row);
            set(model, "invoiceno_entry", invoiceNos, row);
            set(model, "itemfrom", ItemFrom.InvoiceCloud.getValue(), row);
            // Null dates are filtered out; when every date is null, happendate is set to null.
            if (context.getInvoiceConfig().isUseExpenseDate()) {
                set(model, "happendate", group.stream().map(InvoiceEntryBO::getInvoiceDate).filter(java.util.Objects::nonNull)
                        .min(java.util.Date::compareTo).orElse(null), row);
            }
        }
    }

    private static void set(IDataModel model, String field, Object value, int row) {
        if (model.getProperty(field) != null) {
            model.setValue(field, value, row);
        }
    }
}
