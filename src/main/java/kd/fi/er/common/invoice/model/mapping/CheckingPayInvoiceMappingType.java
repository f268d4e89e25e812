package kd.fi.er.common.invoice.model.mapping;

/**
 * The invoice mapping of checking payment bills: expense rows are the bill's entry rows (entryentity), under its
 * company.
 */
public class CheckingPayInvoiceMappingType {

    private static final InvoiceBillMappingType TYPE = new InvoiceBillMappingType("company", "company",
            "entryentity", "expenseitem", "orientryamount", "expenseamount");

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return TYPE;
    }
}
