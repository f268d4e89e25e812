package kd.fi.er.formplugin.invoicecloud.v2.service;

import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

/**
 * The invoice service of the invoice cloud in use: the invoice cloud's own recognition (Xh) when some enabled
 * settings row chooses it, else the outside invoice cloud.
 */
public class InvoicePluginServiceFactory {

    public static InvoiceFormPluginService getInstance() {
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            return new XHInvoicePluginService();
        }
        return new OutSideInvoicePluginService();
    }
}
