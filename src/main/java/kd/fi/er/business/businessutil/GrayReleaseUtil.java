package kd.fi.er.business.businessutil;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Forms released to a part of the users first (gray release): the expense app's parameter "grayrelease_<form>"
 * set to "false" holds a form back; a form with no such setting is released.
 */
public class GrayReleaseUtil {

    /** Cancels opening a form that is held back, telling why. */
    public static void checkGray(PreOpenFormEventArgs e) {
        String formId = e.getFormShowParameter().getFormId();
        Object released = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("er", null), "grayrelease_" + formId);
        if (released != null && "false".equalsIgnoreCase(released.toString())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("该功能尚未发布，暂不可用。", "GrayReleaseUtil_0", "fi-er-business"));
        }
    }
}
