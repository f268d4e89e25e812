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

    private kd.bos.dataentity.entity.LocaleString caption;

    /** The form's caption (its registration's "name"), or null. */
    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    /** The number of the app the form belongs to. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
