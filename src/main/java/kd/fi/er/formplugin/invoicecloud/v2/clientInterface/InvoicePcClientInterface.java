package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

/**
 * Marks an invoice import plugin of a PC page (the invoice cloud's PC pages open for it).
 */
public interface InvoicePcClientInterface {
}
