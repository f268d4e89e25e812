package kd.fi.er.business.invoicecloud.v2;

/**
 * Where an invoice row of a bill came from (the "invoicefrom" field of its invoice entry): added by hand on the bill,
 * or taken from the invoice cloud (the same code the billing pool writes for invoice cloud rows).
 */
public enum InvoiceFrom {
    ManualAdd("0"),
    InvoiceCloud("1");

    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Whether a row's "invoicefrom" value is this source. */
    public boolean equalsFrom(String from) {
        return value.equals(from);
    }
}
