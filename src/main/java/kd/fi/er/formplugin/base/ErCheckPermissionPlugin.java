/*
 * Stops a form from opening when the current license does not cover it. preOpenForm chooses a
 * message by deployment mode and passes it to checkSpeciality. In one mode that method checks the
 * license group directly. In the other it first asks a remote service which control model applies,
 * then checks either by group or by app and business object. A failed check cancels the open and
 * passes on the check result's cancel form parameters.
 */
package kd.fi.er.formplugin.base;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErCheckPermissionPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(ErCheckPermissionPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // Both branches pass the same group number, and only the message differs. In the
        // isXkModeType case checkSpeciality takes the cancel message from the check result rather
        // than from msg.
        if (ErCommonUtils.isXkModeType()) {
            checkSpeciality(e, "ESC_ENT", ResManager.loadKDString("没有招待会务费管理分组许可，请联系管理员。", "ErCheckPermissionPlugin_2", "fi-er-formplugin", new Object[0]));
        } else {

            checkSpeciality(e, "ESC_ENT", ResManager.loadKDString("没有央国企招待/会议费管理分组许可，请联系管理员。", "ErCheckPermissionPlugin_0", "fi-er-formplugin", new Object[0]));
        }
    }

    public void checkSpeciality(PreOpenFormEventArgs e, String number, String msg) {
        if (!ErCommonUtils.isXkModeType()) {
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(number);
            e.setCancel(!checkResult.getHasLicense());
            e.setCancelMessage(msg);
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        } else {
            // The control model is fetched from a remote service every time a form opens, and it
            // is logged before it is used.
            String licenseControlModel = (String) DispatchServiceHelper.invokeBizService("sys", "xkbase", "ILicenseService", "getLicenseControlModel", new Object[0]);
            logger.info("许可控制模式为：" + licenseControlModel);
            // If the model is neither "module" nor "kit", this freshly built result is the one
            // whose hasLicense decides the cancel.
            LicenseCheckResult checkResult = new LicenseCheckResult();
            if ("module".equals(licenseControlModel)) {
                checkResult = LicenseServiceHelper.checkPerformGroup(number);
            }
            if ("kit".equals(licenseControlModel)) {
                FormShowParameter formShowParameter = e.getFormShowParameter();
                String billFormId = formShowParameter.getFormId();
                // For list views, the bill form id from the list parameter is used, so the license
                // of the bill behind the list is checked instead of the list form itself.
                if (formShowParameter instanceof ListShowParameter) {
                    billFormId = ((ListShowParameter) formShowParameter).getBillFormId();
                }
                String appid = formShowParameter.getAppId();
                // The show parameter's app id is treated as an app number and converted to the app
                // id that checkByAppAndBizObj expects.
                String appIdByAppNumber = BizAppServiceHelp.getAppIdByAppNumber(appid);
                checkResult = LicenseServiceHelper.checkByAppAndBizObj(appIdByAppNumber, billFormId, RequestContext.get().getCurrUserId());
            }
            logger.info("许可结果为: " + checkResult.getHasLicense());
            e.setCancel(!checkResult.getHasLicense());
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }
}
