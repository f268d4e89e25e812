package kd.fi.er.common.invoice.model.mapping;

/**
 * The invoice mapping of daily (and public) reimbursements: expense rows are the bill's expense entry
 * (expenseentryentity), paid by its cost company.
 */
public class DailyReimburseInvoiceMappingType {

    private static final InvoiceBillMappingType TYPE = new InvoiceBillMappingType("company", "costcompany",
            "expenseentryentity", "expenseitem", "orientryamount", "expenseamount");

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return TYPE;
    }
}
