package kd.fi.er.common.model.invoice;

/**
 * An attachment the invoice cloud keeps with an invoice: its recognition batch (serial number), file name and
 * address.
 */
public class InvoiceAttachmentVo {
    private String serialNo;
    private String fileName;
    private String url;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
