package kd.fi.er.business.invoicecloud.cache.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * An organization's invoice cloud settings (a row of er_invoicecloudcfg).
 */
public class InvoiceCloudCfgBO {

    private final Long id;
    private final Long invoiceOrgId;
    private String taxRegnum;
    private Long invoiceCurrency;
    private String clientId;
    private String firmname;

    public InvoiceCloudCfgBO(DynamicObject config) {
        this.id = ErCommonUtils.getPk(config);
        this.invoiceOrgId = ErCommonUtils.getPk(config.get("org"));
        if (config.containsProperty("taxregnum")) {
            this.taxRegnum = config.getString("taxregnum");
        }
        if (config.containsProperty("clientid")) {
            this.clientId = config.getString("clientid");
        }
        if (config.containsProperty("firmname")) {
            this.firmname = config.getString("firmname");
        }
        if (config.containsProperty("invoicecurrency")) {
            this.invoiceCurrency = ErCommonUtils.getPk(config.get("invoicecurrency"));
        }
    }

    public Long getId() {
        return id;
    }

    /** The organization the invoices are kept under in the invoice cloud. */
    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    /** The taxpayer's tax registration number. */
    public String getTaxRegnum() {
        return taxRegnum;
    }

    /** The currency invoices are kept in (1 when the settings name none). */
    public Long getInvoiceCurrency() {
        return invoiceCurrency == null || invoiceCurrency == 0L ? Long.valueOf(1L) : invoiceCurrency;
    }

    /** The client id the invoice cloud gave the taxpayer. */
    public String getClientId() {
        return clientId;
    }

    /** The taxpayer's registered business name. */
    public String getFirmname() {
        return firmname;
    }
}
