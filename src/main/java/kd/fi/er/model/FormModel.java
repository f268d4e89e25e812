package kd.fi.er.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;

/**
 * A page to open: its form id, caption, kind ("formType": "2" a PC bill, "5" a mobile form, "6" and "8" a
 * mobile bill, any other a PC form), whether the opener hears it close, and its custom parameters.
 */
public class FormModel {
    private final String formId;
    private final String formName;
    private final String formType;
    private final boolean callBack;
    private Map<String, Object> customParam;
    private kd.bos.form.ShowType showType;
    private String targetKey;

    public FormModel(String formId, String formName, String formType) {
        this(formId, formName, formType, false, new HashMap<>());
    }

    public FormModel(String formId, String formName, String formType, boolean callBack) {
        this(formId, formName, formType, callBack, new HashMap<>());
    }

    public FormModel(String formId, String formName, String formType, boolean callBack, Map<String, Object> customParam) {
        this.formId = formId;
        this.formName = formName;
        this.formType = formType;
        this.callBack = callBack;
        this.customParam = customParam == null ? new HashMap<>() : customParam;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public String getFormType() {
        return formType;
    }

    public boolean isCallBack() {
        return callBack;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    /** How the page opens: a show parameter of its kind with its caption and custom parameters. */
    public FormShowParameter getFormShowParameter() {
        FormShowParameter parameter;
        if ("6".equals(formType) || "8".equals(formType)) {
            parameter = new MobileBillShowParameter();
        } else if ("5".equals(formType)) {
            parameter = new MobileFormShowParameter();
        } else if ("2".equals(formType)) {
            parameter = new BillShowParameter();
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        if (formName != null) {
            parameter.setCaption(formName);
        }
        parameter.setCustomParams(customParam);
        if (showType != null) {
            parameter.getOpenStyle().setShowType(showType);
        }
        if (targetKey != null) {
            parameter.getOpenStyle().setTargetKey(targetKey);
        }
        return parameter;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam == null ? new HashMap<>() : customParam;
    }

    /** How the page shows (modal, new tab, ...); the kind's own way when not set. */
    public kd.bos.form.ShowType getShowType() {
        return showType;
    }

    public void setShowType(kd.bos.form.ShowType showType) {
        this.showType = showType;
    }

    /** The control of the opener the page shows in (with a floating page: the control it floats at). */
    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    private Integer width;
    private Integer height;
    private boolean showTitle = true;

    /** The page's width in pixels (null: the form's own). */
    public Integer getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /** The page's height in pixels (null: the form's own). */
    public Integer getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }
}
