package kd.fi.er.business.invoicecloud;

/**
 * Where an expense row came from (the "itemfrom" combo of expense entries): typed in by hand or
 * imported from the invoice cloud.
 */
public enum ItemFrom {
    Manual("0"),
    InvoiceCloud("1");

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Whether a row's "itemfrom" value is this source. */
    public boolean equalsFrom(String from) {
        return value.equals(from);
    }
}
