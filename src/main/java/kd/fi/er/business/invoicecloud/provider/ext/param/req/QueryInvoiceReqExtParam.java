package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.util.List;

/**
 * A request for the invoices of recognition batches: the batches' serial numbers, the invoice organization, the
 * bill they are for and the import plugin that asks.
 */
public class QueryInvoiceReqExtParam {

    private List<String> serialNos;
    private Long invoiceOrgId;
    private String billId;
    private String currentPluginClassName;

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getCurrentPluginClassName() {
        return currentPluginClassName;
    }

    public void setCurrentPluginClassName(String currentPluginClassName) {
        this.currentPluginClassName = currentPluginClassName;
    }
}
