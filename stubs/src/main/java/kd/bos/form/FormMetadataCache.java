// Stand-in for the host platform: forms' configuration, from the app's registration files (metadata/<formId>.json).
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import kd.bos.dataentity.entity.LocaleString;

public class FormMetadataCache {
    /** A form's configuration: its caption is the file's "caption", else the form id. */
    public static FormConfig getFormConfig(String formId) {
        JSONObject f = Meta.file(formId);
        String caption = f == null || f.getString("caption") == null ? formId : f.getString("caption");
        return new FormConfig(new LocaleString(caption));
    }

    public static class FormConfig {
        private final LocaleString caption;

        FormConfig(LocaleString caption) {
            this.caption = caption;
        }

        public LocaleString getCaption() {
            return caption;
        }
    }
}
