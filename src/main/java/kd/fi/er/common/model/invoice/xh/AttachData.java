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
}
