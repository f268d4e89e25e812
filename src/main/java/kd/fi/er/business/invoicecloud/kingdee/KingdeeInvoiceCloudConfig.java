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
}
