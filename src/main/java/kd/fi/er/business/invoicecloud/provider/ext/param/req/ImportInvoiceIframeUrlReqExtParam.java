/*
 * Plain mutable request holder: a caller fills the fields through the setters and hands the object
 * on, and each getter returns the stored value unchanged. No field is checked or defaulted, so
 * each stays null until its setter is called.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

/**
 * A request to open the invoice cloud's import page for a bill: the plugin and key its closing returns to, the
 * bill's entity, id, number and serial number, the page's mode, and the taxpayer and company the invoices are
 * imported for.
 */
public class ImportInvoiceIframeUrlReqExtParam {

    /**
     * Class name of the plugin that the import page's closing returns to; paired with fireKey, the
     * key that closing is delivered under.
     */
    private String currentPluginClassName;
    private String fireKey;
    private String entityName;
    private String dataEntityName;
    /**
     * The bill id is kept as text, unlike invoiceCompanyId, which is a Long.
     */
    private String billId;
    private String billNo;
    /**
     * A single serial number, unlike the list of serial numbers that the invoice query request
     * carries.
     */
    private String serialNo;
    private String optMode;
    /**
     * The taxpayer's tax number and the company id the invoices are imported for; nothing here
     * ties the two together.
     */
    private String taxRegNum;
    private Long invoiceCompanyId;

    public String getCurrentPluginClassName() {
        return currentPluginClassName;
    }

    public void setCurrentPluginClassName(String currentPluginClassName) {
        this.currentPluginClassName = currentPluginClassName;
    }

    public String getFireKey() {
        return fireKey;
    }

    public void setFireKey(String fireKey) {
        this.fireKey = fireKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getDataEntityName() {
        return dataEntityName;
    }

    public void setDataEntityName(String dataEntityName) {
        this.dataEntityName = dataEntityName;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getOptMode() {
        return optMode;
    }

    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }
}
