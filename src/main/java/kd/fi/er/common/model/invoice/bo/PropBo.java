package kd.fi.er.common.model.invoice.bo;

/**
 * One invoice entry row to link to expense rows: the row's id and its invoice's serial number.
 */
public class PropBo {

    private Long invoiceEntryId;
    private String serialNo;

    public Long getInvoiceEntryId() {
        return invoiceEntryId;
    }

    public void setInvoiceEntryId(Long invoiceEntryId) {
        this.invoiceEntryId = invoiceEntryId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
