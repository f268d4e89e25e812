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
}
