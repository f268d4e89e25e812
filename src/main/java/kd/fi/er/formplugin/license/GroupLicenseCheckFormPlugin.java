/*
 * Guards the opening of a form or list by license. Before the form opens, it works out the target
 * bill form and a feature group number, then asks the license service whether the group (or the
 * app and bill object) is licensed, and cancels the open with the service's message when it is
 * not. Which check runs depends on ErCommonUtils.isXkModeType(). In that mode, the license control
 * model fetched from the xkbase service chooses between a group check and an app-plus-object
 * check. getGroupNumber and whitelistPermit are package-level hooks consulted on every open.
 */
package kd.fi.er.formplugin.license;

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

import org.apache.commons.lang3.StringUtils;

/**
 * 特性分组：授权使用
 */

public class GroupLicenseCheckFormPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(GroupLicenseCheckFormPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Outside that mode the group is always checked directly, with no empty-number or
        // whitelist exit.
        if (!ErCommonUtils.isXkModeType()) {
            FormShowParameter formShowParameter = e.getFormShowParameter();
            String billFormId = formShowParameter.getFormId();
            // For a list, the form id is the list's own, so the bill form it lists is used
            // instead; in this branch billFormId only goes into the log text.
            if (formShowParameter instanceof ListShowParameter) {
                billFormId = ((ListShowParameter) formShowParameter).getBillFormId();
            }

            String groupNumber = getGroupNumber();
            // The ESC_IFR group bypasses all checking.
            if ("ESC_IFR".equals(groupNumber)) {
                return;
            }
            String info = String.format(ResManager.loadKDString("检查特性分组许可, groupNumber=%1$s, billFormId=%2$s", "GroupLicenseCheckFormPlugin_0",
                            "fi-er-formplugin", new Object[]{}), groupNumber,
                    billFormId);

            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
            Boolean hasLicense = checkResult.getHasLicense();
            logger.info(info + "许可结果为: " + hasLicense);
            // Cancel follows the result: a licensed group opens normally, otherwise the open is
            // cancelled with the service message.
            e.setCancel(!hasLicense);
            e.setCancelMessage(checkResult.getMsg());
        } else {
            String licenseControlModel = (String) DispatchServiceHelper.invokeBizService("sys", "xkbase",
                    "ILicenseService", "getLicenseControlModel", new Object[0]);
            logger.info("许可控制模式为：" + licenseControlModel);
            LicenseCheckResult checkResult = new LicenseCheckResult();
            FormShowParameter formShowParameter = e.getFormShowParameter();
            String billFormId = formShowParameter.getFormId();
            if (formShowParameter instanceof ListShowParameter) {
                billFormId = ((ListShowParameter) formShowParameter).getBillFormId();
            }
            String appid = formShowParameter.getAppId();
            // The app id from the show parameter is resolved by number to the id used by the
            // app-and-object check.
            String appIdByAppNumber = BizAppServiceHelp.getAppIdByAppNumber(appid);
            final String groupNumber = this.getGroupNumber();
            // getGroupNumber returns null in this class, so without an override this branch exits
            // here and nothing is checked.
            if (StringUtils.isEmpty(groupNumber)) {
                return;
            }
            if ("ESC_IFR".equals(groupNumber)) {
                return;
            }
            if (this.whitelistPermit(groupNumber)) {
                return;
            }
            // 'module' checks the feature group and 'kit' checks app, bill form and current user;
            // any other model leaves the freshly created result as it is.
            if ("module".equals(licenseControlModel)) {
                checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
            }
            if ("kit".equals(licenseControlModel)) {
                checkResult = LicenseServiceHelper.checkByAppAndBizObj(appIdByAppNumber, billFormId, RequestContext.get().getCurrUserId());
            }

            Boolean hasLicense = checkResult.getHasLicense();
            logger.info("许可结果为: " + hasLicense);
            e.setCancel(!hasLicense);
            e.setCancelMessage(checkResult.getMsg());
            // Unlike the other branch, the result can also supply a form to show in place of the
            // cancelled one.
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }

    boolean whitelistPermit(String groupNumber) {
        return false;
    }

    String getGroupNumber() {
        return null;
    }

}
