package kd.fi.er.common.model.invoice.bill;

/**
 * The bills invoices are imported onto: the bill's entity and the entry whose rows the invoices relate to.
 */
public enum BillOfInvoice {
    DailyReimburseBill("er_dailyreimbursebill", "expenseentryentity"),
    TripReimburseBill("er_tripreimbursebill", "entryentity");

    private final String entityName;
    private final String expenseEntryEntityName;

    BillOfInvoice(String entityName, String expenseEntryEntityName) {
        this.entityName = entityName;
        this.expenseEntryEntityName = expenseEntryEntityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The entry of the bill whose rows (expense or trip item rows) the invoices relate to. */
    public String getExpenseEntryEntityName() {
        return expenseEntryEntityName;
    }
}
