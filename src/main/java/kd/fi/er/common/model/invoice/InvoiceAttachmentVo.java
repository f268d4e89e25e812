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

    /** As an invoice attachment row: numbered by its serial number, named and typed by its file name. */
    public AttachVo toAttachVO() {
        AttachVo vo = new AttachVo();
        vo.setAttachNo(serialNo);
        vo.setSerialNo(serialNo);
        vo.setAttachName(fileName);
        vo.setOriginalName(fileName);
        vo.setAttachType(AttachVo.extensionOf(fileName));
        vo.setAttachUrl(url);
        return vo;
    }
}
