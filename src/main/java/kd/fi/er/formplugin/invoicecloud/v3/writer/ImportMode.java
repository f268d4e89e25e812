package kd.fi.er.formplugin.invoicecloud.v3.writer;

/**
 * How invoices are imported onto a bill: picked by hand without item mapping (NONAUTO), added afterwards to chosen
 * expense rows (SUPPLEMENT), or mapped and merged onto expense items automatically (SMART).
 */
public enum ImportMode {
    NONAUTO, SUPPLEMENT, SMART
}
