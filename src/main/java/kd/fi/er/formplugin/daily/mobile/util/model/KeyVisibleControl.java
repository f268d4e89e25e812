package kd.fi.er.formplugin.daily.mobile.util.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Collects which controls of a view to show or hide and applies them together on refreshView; a key set
 * twice keeps its last state.
 */
public class KeyVisibleControl {

    private final IFormView view;
    private final Map<String, Boolean> keys = new LinkedHashMap<>();

    public KeyVisibleControl(IFormView view) {
        this.view = view;
    }

    public void setTrue(String... controlKeys) {
        for (String key : controlKeys) {
            keys.put(key, Boolean.TRUE);
        }
    }

    public void setFalse(String... controlKeys) {
        for (String key : controlKeys) {
            keys.put(key, Boolean.FALSE);
        }
    }

    public void refreshView() {
        for (Map.Entry<String, Boolean> e : keys.entrySet()) {
            view.setVisible(e.getValue(), e.getKey());
        }
        keys.clear();
    }
}
