package kd.fi.er.business.invoicecloud.kingdee;

/**
 * Invoice type codes of the invoice cloud (the "invoicetype" field of invoice rows), by their code.
 */
public enum InvoiceTypeEnum {
    key_21("21"),
    key_30("30"),
    key_31("31");

    private final String value;

    InvoiceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
