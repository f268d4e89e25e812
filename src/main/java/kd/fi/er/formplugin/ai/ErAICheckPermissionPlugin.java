/*
 * Stops a form from opening unless the "ESC_AIEXP" performance group is licensed, showing a
 * localized message and the license service's cancel-form parameter.
 */
package kd.fi.er.formplugin.ai;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class ErAICheckPermissionPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(ErAICheckPermissionPlugin.class);


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        this.checkSpeciality(e, "ESC_AIEXP", ResManager.loadKDString("没有“智能报销特性”模块许可，请联系管理员。", "EM-P-373142", "fi-er-formplugin", new Object[0]));
    }

    /**
     * Public, so a caller can check a different group number with its own message. Only the cancel
     * flag depends on the result; the message and cancel parameter are copied every time.
     */
    public void checkSpeciality(PreOpenFormEventArgs e, String number, String msg) {
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(number);
        e.setCancel(!checkResult.getHasLicense());
        e.setCancelMessage(msg);
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }
}
