package kd.fi.er.common.model.invoice;

/**
 * The switches one invoice import runs under: whether the bill's company may deduct input tax (organization offset),
 * whether non-deductible tax amounts are imported, the credit and expense-date settings, the invoice currency,
 * whether an invoice must relate to an expense item, precise item matching and log output.
 */
public class InvoiceConfig {

    private boolean orgOffset;
    private boolean importNonDeductionTaxAmount;
    private boolean invoicesCredits;
    private String expenseDateValue;
    private boolean useExpenseDate;
    private Long invoiceCurrencyId;
    private boolean mustRelateExpenseItem;
    private boolean preciseMatch;
    private boolean outLog;

    public boolean isOrgOffset() {
        return orgOffset;
    }

    public void setOrgOffset(boolean orgOffset) {
        this.orgOffset = orgOffset;
    }

    public boolean isImportNonDeductionTaxAmount() {
        return importNonDeductionTaxAmount;
    }

    public void setImportNonDeductionTaxAmount(boolean importNonDeductionTaxAmount) {
        this.importNonDeductionTaxAmount = importNonDeductionTaxAmount;
    }

    public boolean isInvoicesCredits() {
        return invoicesCredits;
    }

    public void setInvoicesCredits(boolean invoicesCredits) {
        this.invoicesCredits = invoicesCredits;
    }

    public String getExpenseDateValue() {
        return expenseDateValue;
    }

    public void setExpenseDateValue(String expenseDateValue) {
        this.expenseDateValue = expenseDateValue;
    }

    public boolean isUseExpenseDate() {
        return useExpenseDate;
    }

    public void setUseExpenseDate(boolean useExpenseDate) {
        this.useExpenseDate = useExpenseDate;
    }

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public boolean isMustRelateExpenseItem() {
        return mustRelateExpenseItem;
    }

    public void setMustRelateExpenseItem(boolean mustRelateExpenseItem) {
        this.mustRelateExpenseItem = mustRelateExpenseItem;
    }

    public boolean isPreciseMatch() {
        return preciseMatch;
    }

    public void setPreciseMatch(boolean preciseMatch) {
        this.preciseMatch = preciseMatch;
    }

    public boolean isOutLog() {
        return outLog;
    }

    public void setOutLog(boolean outLog) {
        this.outLog = outLog;
    }
}
