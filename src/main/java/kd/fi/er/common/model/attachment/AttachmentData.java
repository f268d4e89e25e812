/*
 * Holds one attachment in a plain mutable bean. Every property is read and written by its own
 * getter and setter, with no checks or defaults, so each String stays null and each long stays
 * zero until set.
 */
package kd.fi.er.common.model.attachment;

/**
 * One attachment of a bill as an attachment panel holds it.
 */
public class AttachmentData {
    /**
     * Text id of this attachment; nothing here enforces that it is unique.
     */
    private String uid;
    private String name;
    private String type;
    private String url;
    /**
     * A primitive long, so a size that was never set reads 0, not null.
     */
    private long size;
    /**
     * The bill's key is kept as text, not as a number, and is not checked against any bill.
     */
    private String billPkId;
    private String entityNum;
    private String client;
    /**
     * Free text; no allowed values are checked.
     */
    private String status;
    /**
     * A primitive long, zero until set; no unit is fixed here.
     */
    private long lastModified;
    /**
     * Its accessors keep this exact spelling, getCreatedate and setCreatedate, so callers and any
     * property-name mapping must use the same name.
     */
    private long createdate;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }
}
