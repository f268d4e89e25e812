package kd.fi.er.common.invoice.model.mapping;

/**
 * The invoice mapping of trip reimbursements: expense rows are the trip item rows (entryentity) under each trip.
 */
public class TripReimburseInvoiceMappingType {

    private static final InvoiceBillMappingType TYPE = new InvoiceBillMappingType("company", "costcompany",
            "entryentity", "expenseitem", "orientryamount", "expenseamount");

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return TYPE;
    }
}
