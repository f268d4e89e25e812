package kd.fi.er.common.model.invoice;

/**
 * An attachment of invoices as a bill's invoice attachment rows ("invoiceattachinfo") keep it: its number in the
 * invoice cloud, names, remark, gather time, type (file extension), address and the recognition batch (serial
 * number) it came with.
 */
public class AttachVo {
    private String attachNo;
    private String attachName;
    private String originalName;
    private String remark;
    private String gatherTime;
    private String attachType;
    private String attachUrl;
    private String serialNo;

    /** The file extension of a name ("a.pdf" gives "pdf"); null when it has none. */
    public static String extensionOf(String name) {
        if (name == null || name.lastIndexOf('.') < 0 || name.endsWith(".")) {
            return null;
        }
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getGatherTime() {
        return gatherTime;
    }

    public void setGatherTime(String gatherTime) {
        this.gatherTime = gatherTime;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
