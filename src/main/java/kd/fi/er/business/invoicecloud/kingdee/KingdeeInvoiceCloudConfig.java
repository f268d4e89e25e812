package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;

/**
 * The invoice cloud settings of organizations (er_invoicecloudcfg, one enabled row per organization).
 */
public class KingdeeInvoiceCloudConfig {

    /** The organization's enabled invoice cloud settings; null when it has none (invoice cloud not in use). */
    public static InvoiceCloudCfgBO getConfig(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle("er_invoicecloudcfg", "id,org,enable",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", "1")});
        return config == null ? null : new InvoiceCloudCfgBO(config);
    }

    /**
     * Whether invoices are recognized through the invoice cloud's own recognition (Xh) rather than through the
     * image platform (Aws): some enabled settings row chooses it ("xhenable").
     */
    public static boolean isEnableXhInvoiceCloud() {
        return kd.bos.servicehelper.QueryServiceHelper.exists("er_invoicecloudcfg",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("xhenable", "=", true)});
    }
}
