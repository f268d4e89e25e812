// Stand-in for the host platform: a panel holding other controls; its collapsed state is recorded on the view.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {

    public void setCustomeStyles(String styles) {
        ((FormView) view).setControlState(key, "customStyles", styles);
    }

    /** The control's client configuration: its key and the state recorded for it. */
    public java.util.Map<String, Object> createClientConfig() {
        java.util.Map<String, Object> config = new java.util.LinkedHashMap<>();
        config.put("key", key);
        java.util.Map<String, Object> state = ((FormView) view).getControlState().get(key);
        if (state != null) {
            config.putAll(state);
        }
        return config;
    }

    public void setCollapse(Boolean collapse) {
        ((FormView) view).setControlState(key, "collapse", collapse);
    }
}
