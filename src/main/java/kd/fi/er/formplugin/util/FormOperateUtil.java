package kd.fi.er.formplugin.util;

import java.util.EventObject;

import kd.bos.form.IFormView;

/**
 * How a form came to be shown.
 */
public class FormOperateUtil {

    /** Whether the form of the event shows a bill made by copying another ("iscopy" among its show parameters). */
    public static boolean isCopyOperate(EventObject e) {
        if (!(e.getSource() instanceof IFormView)) {
            return false;
        }
        Object copy = ((IFormView) e.getSource()).getFormShowParameter().getCustomParam("iscopy");
        return copy != null && Boolean.parseBoolean(copy.toString());
    }
}
