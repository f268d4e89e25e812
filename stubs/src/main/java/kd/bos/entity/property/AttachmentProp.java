// Stand-in for the host platform: an attachment field, rows whose "fbasedataid" references attachments.
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp(String name) {
        super(name, "bd_attachment");
    }
}
