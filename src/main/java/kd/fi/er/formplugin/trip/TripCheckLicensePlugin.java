/*
 * Decides, before a trip-related form or list opens, whether the current user holds a license, and
 * cancels the opening when not. When ErCommonUtils.isXkModeType() is false it checks the
 * TRIP_GROUP performance group directly. Otherwise it asks the sys/xkbase ILicenseService for the
 * control model: "module" checks the same group, and "kit" checks the bill object within its
 * business app for the current user. In every branch the result's message and cancel form
 * parameter are copied onto the event, so the platform shows them when the form is refused.
 */
package kd.fi.er.formplugin.trip;

import kd.bos.context.RequestContext;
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

public class TripCheckLicensePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(TripCheckLicensePlugin.class);

    //商旅授权范围
    public static final String TRIP_GROUP = "ESC_TRAIS";
    private static final String BIZAPPID_EM = "10MYBGBYHXDU";


    /**
     * preOpenForm 对商旅相关单据和列表授权
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        if(!ErCommonUtils.isXkModeType()) {
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(TRIP_GROUP);
            e.setCancel(!checkResult.getHasLicense());
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }else{
            String licenseControlModel = (String) DispatchServiceHelper.invokeBizService("sys","xkbase","ILicenseService","getLicenseControlModel",new Object[0]);
            logger.info("许可控制模式为：" + licenseControlModel);
            // Starts as a fresh result so that a control model other than "module" or "kit" still
            // reaches the cancel step below, using whatever this default object reports.
            LicenseCheckResult checkResult = new LicenseCheckResult();
            if("module".equals(licenseControlModel)){
                //模块授权
                checkResult = LicenseServiceHelper.checkPerformGroup(TRIP_GROUP);
            }
            if("kit".equals(licenseControlModel)){
                //单据标准授权
                FormShowParameter formShowParameter = e.getFormShowParameter();
                String billFormId = formShowParameter.getFormId();
                // For a list, getFormId names the list form, so the bill form id is taken from the
                // ListShowParameter instead and the license is checked against the bill the list
                // shows.
                if(formShowParameter instanceof ListShowParameter){
                    billFormId = ((ListShowParameter) formShowParameter).getBillFormId();
                }
                // The show parameter carries the app number; it is turned into the business app id
                // that checkByAppAndBizObj expects.
                String appid = formShowParameter.getAppId();
                //查询单据所属业务组件ID
                String appIdByAppNumber = BizAppServiceHelp.getAppIdByAppNumber(appid);
                //单据标准授权
                checkResult = LicenseServiceHelper.checkByAppAndBizObj(appIdByAppNumber, billFormId,
                        RequestContext.get().getCurrUserId());
            }
            logger.info("许可结果为: " + checkResult.getHasLicense());
            // Cancels exactly when the check reports no license; the message and cancel form are
            // set in either case.
            e.setCancel(!checkResult.getHasLicense());
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }
}
