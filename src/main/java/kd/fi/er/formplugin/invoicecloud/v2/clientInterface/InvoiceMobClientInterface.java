package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

/**
 * Marks an invoice import plugin of a mobile page (the invoice cloud's mobile pages open for it): the custom event
 * its page receives when the invoice cloud's page comes back.
 */
public interface InvoiceMobClientInterface {

    String getCustomeEventName();
}
