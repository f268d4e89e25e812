package kd.fi.er.common;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileListShowParameter;

/**
 * Opens the app's pages from a plugin.
 */
public class ShowPageUtils {

    /**
     * Opens the mobile list of a bill: "formId" names the bill, "templateId" the list layout (the
     * bill's own mobile list, formId + "_moblist", when absent) and "customParam" the list's custom
     * parameters.
     */
    @SuppressWarnings("unchecked")
    public static void showMobileBillList(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        String formId = (String) paramMap.get("formId");
        String templateId = (String) paramMap.get("templateId");
        MobileListShowParameter parameter = new MobileListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId(templateId != null ? templateId : formId + "_moblist");
        Object customParam = paramMap.get("customParam");
        if (customParam instanceof Map) {
            parameter.setCustomParams((Map<String, Object>) customParam);
        }
        plugin.getView().showForm(parameter);
    }

    /** Opens a linked bill by its id for viewing, in a new page of the given view. */
    public static void openLinkedForm(Object pkValue, String formId, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkValue);
        parameter.setStatus(OperationStatus.VIEW);
        view.showForm(parameter);
    }

    /**
     * Opens a page from a plugin. "formId" names it and "formName" gives its caption; "formType" tells its kind:
     * "5" a mobile form, "6" and "8" a mobile bill (new unless "pkId" names one to edit), any other a PC form
     * shown modally. "customParam" holds its custom parameters; with "needCallBack" true the plugin hears it
     * close under the form id as action id.
     */
    @SuppressWarnings("unchecked")
    public static void showPage(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        String formId = (String) paramMap.get("formId");
        String formType = paramMap.get("formType") == null ? "" : paramMap.get("formType").toString();
        FormShowParameter parameter;
        if ("6".equals(formType) || "8".equals(formType)) {
            MobileBillShowParameter bill = new MobileBillShowParameter();
            if (paramMap.get("pkId") != null) {
                bill.setPkId(paramMap.get("pkId"));
                bill.setStatus(OperationStatus.EDIT);
            }
            parameter = bill;
        } else if ("5".equals(formType)) {
            parameter = new MobileFormShowParameter();
        } else {
            parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        parameter.setFormId(formId);
        if (paramMap.get("formName") != null) {
            parameter.setCaption(paramMap.get("formName").toString());
        }
        Object customParam = paramMap.get("customParam");
        if (customParam instanceof Map) {
            parameter.setCustomParams((Map<String, Object>) customParam);
        }
        if (Boolean.TRUE.equals(paramMap.get("needCallBack"))) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        plugin.getView().showForm(parameter);
    }

    /** Opens a page described by a form model; the given callback hears it close. */
    public static void showPage(kd.fi.er.model.FormModel formModel, AbstractFormPlugin plugin, CloseCallBack callBack) {
        FormShowParameter parameter = formModel.getFormShowParameter();
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }

    /** Opens a page described by a form model from a view; the given callback (if any) hears it close. */
    public static void showPage(kd.fi.er.model.FormModel formModel, IFormView view, CloseCallBack callBack) {
        FormShowParameter parameter = formModel.getFormShowParameter();
        if (callBack != null) {
            parameter.setCloseCallBack(callBack);
        }
        view.showForm(parameter);
    }

    /** Opens a page described by a form model; with its callBack set the plugin hears it close under the form id. */
    public static void showPage(kd.fi.er.model.FormModel formModel, AbstractFormPlugin plugin) {
        FormShowParameter parameter = formModel.getFormShowParameter();
        if (formModel.isCallBack()) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formModel.getFormId()));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens a PC form: "formId" names it, "showType" tells how it shows (modal when absent), "customParam" holds
     * its custom parameters; with "needCallBack" true the plugin hears it close under the form id as action id.
     */
    @SuppressWarnings("unchecked")
    public static void showWebForm(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        String formId = (String) paramMap.get("formId");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        Object showType = paramMap.get("showType");
        parameter.getOpenStyle().setShowType(showType instanceof ShowType ? (ShowType) showType : ShowType.Modal);
        Object customParam = paramMap.get("customParam");
        if (customParam instanceof Map) {
            parameter.setCustomParams((Map<String, Object>) customParam);
        }
        if (Boolean.TRUE.equals(paramMap.get("needCallBack"))) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens a mobile page: "formId", "showType" (a ShowType), "customParam" its custom parameters; with
     * "needCallBack" true the plugin hears it close under the form id as action id.
     */
    @SuppressWarnings("unchecked")
    public static void showMobileForm(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        String formId = (String) paramMap.get("formId");
        parameter.setFormId(formId);
        if (paramMap.get("showType") instanceof ShowType) {
            parameter.getOpenStyle().setShowType((ShowType) paramMap.get("showType"));
        }
        if (paramMap.get("customParam") instanceof Map) {
            parameter.setCustomParams((Map<String, Object>) paramMap.get("customParam"));
        }
        if (Boolean.TRUE.equals(paramMap.get("needCallBack"))) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * A second-level page learns from "viewstatus" (the opening page's status: ADDNEW, EDIT or VIEW) whether it
     * may edit.
     */
    public static void setFormStatusToCustomParam(Map<String, Object> customParam, IFormView view) {
        Object status = view.getFormShowParameter().getStatus();
        customParam.put("viewstatus", status == null ? null : status.toString());
    }
}
