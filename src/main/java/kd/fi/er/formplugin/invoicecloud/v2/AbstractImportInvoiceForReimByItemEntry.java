package kd.fi.er.formplugin.invoicecloud.v2;

/**
 * The base of the PC import plugins that import invoices for one chosen expense row (by item entry): invoices go
 * onto the row the person picked, so they must share its currency (see InvoiceCurrencyValidator).
 */
public abstract class AbstractImportInvoiceForReimByItemEntry extends AbstractImportInvoiceNonautoPlugin {
}
