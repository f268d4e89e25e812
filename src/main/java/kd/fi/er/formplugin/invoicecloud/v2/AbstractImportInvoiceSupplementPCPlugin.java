package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

/**
 * The base of the PC import plugins that add invoices afterwards to chosen expense rows (supplement).
 */
public abstract class AbstractImportInvoiceSupplementPCPlugin extends AbstractImportInvoiceNonautoPlugin
        implements InvoicePcClientInterface {

    @Override
    protected boolean isInvoiceSupplement() {
        return true;
    }
}
