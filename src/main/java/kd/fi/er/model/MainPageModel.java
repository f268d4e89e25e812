package kd.fi.er.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A shortcut of a home page: the form it opens, its caption and kind (as in FormModel), whether the home page
 * hears it close, and the custom parameters it opens with.
 */
public class MainPageModel {
    private final String formId;
    private final String formName;
    private final String formType;
    private final boolean callBack;
    private final Map<String, Object> customParam;

    public MainPageModel(String formId, String formName, String formType, boolean callBack) {
        this(formId, formName, formType, callBack, null);
    }

    public MainPageModel(String formId, String formName, String formType, boolean callBack, Map<String, Object> customParam) {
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

    public boolean getCallBack() {
        return callBack;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
