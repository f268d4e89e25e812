// Stand-in for the host platform: a bill's attachment panel, showing the bill's stored attachments under its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The attachments the panel shows: those stored for the bill under the panel's key. */
    public List<Map<String, Object>> getAttachmentData() {
        Object pk = view.getModel().getDataEntity().getPkValue();
        return AttachmentServiceHelper.getAttachments(view.getEntityId(), pk, key, true);
    }

    /** A person uploaded files to the panel (or removed some): the listeners hear it. */
    public void uploaded(boolean removed) {
        UploadEvent e = new UploadEvent(this);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            if (removed) {
                l.afterRemove(e);
            } else {
                l.afterUpload(e);
            }
        }
    }

    /** Files about to be uploaded to the panel (nothing to prepare here). */
    public void beforeUpload(List<Map<String, Object>> attachments) {
    }

    /** Uploads files to the panel: they are stored for the bill under the panel's key. */
    public void upload(List<Map<String, Object>> attachments) {
        Object pk = view.getModel().getDataEntity().getPkValue();
        AttachmentServiceHelper.upload(view.getEntityId(), pk, key, attachments);
    }

    /** Removes one file (by its uid) from the panel: its stored row goes. */
    public void remove(Map<String, Object> attachment) {
        Object pk = view.getModel().getDataEntity().getPkValue();
        java.util.Iterator<Map<String, Object>> it = host.Store.current().rows("bos_attachment").iterator();
        while (it.hasNext()) {
            Map<String, Object> row = it.next();
            if (view.getEntityId().equals(row.get("formid")) && host.Values.compare(row.get("pkid"), pk) == 0
                    && key.equals(row.get("attachkey")) && String.valueOf(attachment.get("uid")).equals(String.valueOf(row.get("uid")))) {
                it.remove();
                host.Store.current().changes().add("delete bos_attachment " + row);
            }
        }
    }
}
