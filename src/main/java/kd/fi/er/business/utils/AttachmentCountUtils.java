package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.operate.FormOperate;

/**
 * The number of attachments a bill carries.
 */
public class AttachmentCountUtils {

    /**
     * On save and submit the bill's attachment count ("attachmentcount") is the files in its attachment panel
     * ("attachmentpanel") plus the files on its expense rows ("attachmentfield"), nested under trips or not.
     */
    public static void setAttachmentCount(FormOperate operate, IDataModel model, IFormView view) {
        String key = operate.getOperateKey();
        if (!"save".equals(key) && !"submit".equals(key) || model.getProperty("attachmentcount") == null) {
            return;
        }
        int count = 0;
        AttachmentPanel panel = view.getControl("attachmentpanel");
        if (panel != null) {
            count += panel.getAttachmentData().size();
        }
        DynamicObject bill = model.getDataEntity(true);
        if (bill.containsProperty("tripentry")) {
            for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
                count += countRowFiles(trip.containsProperty("entryentity") ? trip.getDynamicObjectCollection("entryentity") : null);
            }
        }
        if (bill.containsProperty("expenseentryentity")) {
            count += countRowFiles(bill.getDynamicObjectCollection("expenseentryentity"));
        }
        model.beginInit();
        model.setValue("attachmentcount", count);
        model.endInit();
    }

    private static int countRowFiles(DynamicObjectCollection rows) {
        int count = 0;
        if (rows == null) {
            return 0;
        }
        for (DynamicObject row : rows) {
            if (row.containsProperty("attachmentfield") && row.get("attachmentfield") != null) {
                count += row.getDynamicObjectCollection("attachmentfield").size();
            }
        }
        return count;
    }

    /** The uid prefix of the panel's files that came from the invoice cloud (uid: prefix and attach number). */
    public static String getAttachmentUidPrefix() {
        return "invoicecloud_";
    }

    /** Whether a panel file (by its uid) came from the invoice cloud. */
    public static boolean isInvoiceAttach(String uid) {
        return uid != null && uid.startsWith(getAttachmentUidPrefix());
    }

    /** The attach number of a panel file that came from the invoice cloud (its uid without the prefix). */
    public static String getRealAttachNo(String uid) {
        return isInvoiceAttach(uid) ? uid.substring(getAttachmentUidPrefix().length()) : uid;
    }

    /** The attach numbers of the panel's files that came from the invoice cloud. */
    public static java.util.Set<String> getInvoiceAttachmentSerialNoSet(AttachmentPanel panel) {
        java.util.Set<String> nos = new java.util.HashSet<>();
        for (java.util.Map<String, Object> attachment : panel.getAttachmentData()) {
            String uid = (String) attachment.get("uid");
            if (isInvoiceAttach(uid)) {
                nos.add(getRealAttachNo(uid));
            }
        }
        return nos;
    }
}
