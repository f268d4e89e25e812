package kd.fi.er.business.invoicecloud.cache.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * An organization's invoice cloud settings (a row of er_invoicecloudcfg).
 */
public class InvoiceCloudCfgBO {

    private final Long id;
    private final Long invoiceOrgId;

    public InvoiceCloudCfgBO(DynamicObject config) {
        this.id = ErCommonUtils.getPk(config);
        this.invoiceOrgId = ErCommonUtils.getPk(config.get("org"));
    }

    public Long getId() {
        return id;
    }

    /** The organization the invoices are kept under in the invoice cloud. */
    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }
}
