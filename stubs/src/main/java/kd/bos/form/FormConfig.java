// Stand-in for the host platform: a form's registered settings (its model type: bill, mobilebill, form, ...).
package kd.bos.form;

public class FormConfig {
    private String modelType = "form";

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    private String appId;

    /** The number of the app the form belongs to. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
