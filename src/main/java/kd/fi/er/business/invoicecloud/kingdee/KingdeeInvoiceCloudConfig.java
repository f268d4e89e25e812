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
        DynamicObject config = BusinessDataServiceHelper.loadSingle("er_invoicecloudcfg", "id,org,enable,taxregnum,invoicecurrency,clientid,firmname",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", "1")});
        return config == null ? null : new InvoiceCloudCfgBO(config);
    }

    /** The enabled invoice cloud settings of the taxpayer with this tax number; null when there are none. */
    public static InvoiceCloudCfgBO getConfig(String taxRegNum) {
        DynamicObject config = configOfTaxpayer(taxRegNum);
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

    /**
     * Whether the invoice cloud's own (Xh) import is offered on phones too: some enabled settings row that chooses it
     * also enables it for the mobile pages ("xhmobenable").
     */
    public static boolean isEnableXhInvoiceCloudInMob() {
        return kd.bos.servicehelper.QueryServiceHelper.exists("er_invoicecloudcfg",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("xhenable", "=", true),
                        new QFilter("xhmobenable", "=", true)});
    }

    /** The client id the invoice cloud gave the taxpayer (its settings row with that tax number, "taxregnum"). */
    public static String getClientId(String taxRegNum) {
        DynamicObject config = configOfTaxpayer(taxRegNum);
        return config == null ? null : config.getString("clientid");
    }

    /** The client secret the invoice cloud gave the taxpayer. */
    public static String getClientSecret(String taxRegNum) {
        DynamicObject config = configOfTaxpayer(taxRegNum);
        return config == null ? null : config.getString("clientsecret");
    }

    private static DynamicObject configOfTaxpayer(String taxRegNum) {
        return BusinessDataServiceHelper.loadSingle("er_invoicecloudcfg", "id,org,enable,taxregnum,invoicecurrency,clientid,clientsecret,firmname",
                new QFilter[]{new QFilter("taxregnum", "=", taxRegNum), new QFilter("enable", "=", "1")});
    }

    /** Whether the organization uses the invoice cloud: it has enabled settings. */
    public static boolean isEnabled(Long orgId) {
        return getConfig(orgId) != null;
    }

    /**
     * Whether the tax of invoices the organization may not deduct is imported with them (its settings'
     * "nonoffsetimporttaxamount"); true when the organization has no settings.
     */
    public static boolean isNonOffsetImportTaxAmount(Long orgId) {
        if (orgId == null) {
            return true;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle("er_invoicecloudcfg", "id,org,enable,nonoffsetimporttaxamount",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", "1")});
        return config == null || config.getBoolean("nonoffsetimporttaxamount");
    }

    /** The tax number of the organization's enabled invoice cloud settings; empty when it has none. */
    public static String getTaxRegNum(Long orgId) {
        InvoiceCloudCfgBO config = getConfig(orgId);
        return config == null || config.getTaxRegnum() == null ? "" : config.getTaxRegnum();
    }

    /** The currency a bill's invoice rows are in: its cost company's (else its company's) invoice currency. */
    public static Long getInvoiceCurrency(kd.bos.dataentity.entity.DynamicObject bill) {
        Long companyId = null;
        if (bill.containsProperty("costcompany")) {
            companyId = kd.fi.er.business.utils.ErCommonUtils.getPk(bill.get("costcompany"));
        }
        if (companyId == null && bill.containsProperty("company")) {
            companyId = kd.fi.er.business.utils.ErCommonUtils.getPk(bill.get("company"));
        }
        return kd.fi.er.business.utils.SystemParamterUtil.getInvoiceEntryCurrency(companyId);
    }

    /**
     * Whether the invoice cloud's attachments are also put on the bill's attachment panel (and not only in its
     * invoice attachment rows): yes unless "er.invoicecloud.syncattachment" is configured "false".
     */
    public static boolean syncInvoiceAttachmentToBill() {
        String value = kd.fi.er.business.utils.ErStdConfig.get("er.invoicecloud.syncattachment");
        return value == null || !"false".equalsIgnoreCase(value.trim());
    }
}
