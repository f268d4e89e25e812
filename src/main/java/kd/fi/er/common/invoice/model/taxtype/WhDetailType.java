package kd.fi.er.common.invoice.model.taxtype;

/**
 * How withholding tax is worked out on a bill, with the header fields holding its totals: from the expense rows.
 */
public enum WhDetailType {
    EXPENSE(new WithholdingTaxField("withholdingtaxamount", "curwithholdingtaxamount"));

    private final WithholdingTaxField whTaxField;

    WhDetailType(WithholdingTaxField whTaxField) {
        this.whTaxField = whTaxField;
    }

    public WithholdingTaxField getWhTaxField() {
        return whTaxField;
    }
}
