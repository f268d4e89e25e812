package kd.fi.er.business.businessutil;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * Opens the sub-pages of mobile bills.
 */
public class ShowMobSubViewUtil {

    /** The page that edits one payee row of the bill: its own for payment applications and public reimbursements. */
    public static String getReceiveEntryFormId(IFormView view) {
        String entityId = view.getEntityId();
        if (ErEntityTypeUtils.isApplyPayBill(entityId)) {
            return "er_applypayrecentry_mb";
        }
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return "er_pubreimrecentry_mb";
        }
        return "er_receiveentry_mb";
    }

    /**
     * Opens the payee row page floating over the bill for the row ("index"; -1 for a new row), with the given
     * extra parameters; its closing comes back to the plugin under the page's id.
     */
    public static void showAccountPage(IFormView view, int rowIndex, Map<String, Object> params, AbstractFormPlugin plugin) {
        String formId = getReceiveEntryFormId(view);
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("index", rowIndex);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }

    /**
     * After a bill is submitted on the phone, its mobile list (the bill's "_moblist") opens in the app given
     * (appId) and the bill's page closes.
     */
    public static void showListAfterSubmit(IFormView view, String appId, AbstractFormPlugin plugin) {
        Map<String, Object> customParam = new java.util.HashMap<>();
        customParam.put("appId", appId);
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("formId", view.getEntityId());
        params.put("customParam", customParam);
        kd.fi.er.common.ShowPageUtils.showMobileBillList(params, plugin);
        view.close();
    }
}
