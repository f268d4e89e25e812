package kd.fi.er.common.model.invoice.bill;

/**
 * Where a kind of bill keeps its expense information that invoices offset: the entry of the expense rows and, on
 * those rows, the field holding what the row's invoices offset (the deductible tax).
 */
public enum BillExpenseInfoFildKeyType {
    DailyReimburse("expenseentryentity", "deductibletax");

    private final String entryKey;
    private final String offsetKey;

    BillExpenseInfoFildKeyType(String entryKey, String offsetKey) {
        this.entryKey = entryKey;
        this.offsetKey = offsetKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getOffsetKey() {
        return offsetKey;
    }
}
