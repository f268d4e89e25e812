package kd.fi.er.common.model.invoice.xh;

/**
 * A file attached as it is (not an invoice the invoice cloud recognized): its name and address.
 */
public class AttachData {
    private String fileName;
    private String url;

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

    /** As an invoice attachment row: numbered by its address (it has no number of its own), typed by its name. */
    public kd.fi.er.common.model.invoice.AttachVo toAttachVO() {
        kd.fi.er.common.model.invoice.AttachVo vo = new kd.fi.er.common.model.invoice.AttachVo();
        vo.setAttachNo(url);
        vo.setAttachName(fileName);
        vo.setOriginalName(fileName);
        vo.setAttachType(kd.fi.er.common.model.invoice.AttachVo.extensionOf(fileName));
        vo.setAttachUrl(url);
        return vo;
    }
}
