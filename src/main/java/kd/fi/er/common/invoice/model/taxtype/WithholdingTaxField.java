package kd.fi.er.common.invoice.model.taxtype;

/**
 * The header fields of a bill that hold its withholding tax totals, in the bill's currency and in local currency.
 */
public class WithholdingTaxField {
    public final String headTotalTaxAmount;
    public final String headCurTotalTaxAmount;

    public WithholdingTaxField(String headTotalTaxAmount, String headCurTotalTaxAmount) {
        this.headTotalTaxAmount = headTotalTaxAmount;
        this.headCurTotalTaxAmount = headCurTotalTaxAmount;
    }
}
