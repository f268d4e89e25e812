// Stand-in for the host platform: a control's design-time metadata, from which the client's control settings
// (createControl) or a run-time control (buildRuntimeControl) are made.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends ControlAp<?>> {
    private String key;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;
    private Style style;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The control's settings as the client takes them: its key, name, size and what the kind adds. */
    public Map<String, Object> createControl() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("id", key);
        config.put("name", name == null ? null : name.getLocaleValue());
        if (width != null) {
            config.put("w", width.getLocaleValue());
        }
        if (height != null) {
            config.put("h", height.getLocaleValue());
        }
        if (style != null && style.getMargin() != null) {
            config.put("ml", style.getMargin().getLeft());
        }
        return config;
    }

    /** The control the form holds at run time. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
