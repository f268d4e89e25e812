// Stand-in for the host platform: the extension point told of the invoices picked on the invoice cloud's page.
package kd.sdk.fi.er.extpoint.invoicecloud;

public interface AfterSelectInvoice {

    /** Keeps the invoice cloud's answer (its json) for the extension. */
    void cacheJsonFromInvoiceCloud(String json);
}
