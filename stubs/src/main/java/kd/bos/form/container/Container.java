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

    private java.util.List<kd.bos.form.control.Control> items;
    private final java.util.List<java.util.Map<String, Object>> clientControls = new java.util.ArrayList<>();

    /**
     * Adds controls (their client settings, "id" the key) at a place in the panel; a place below 0 is the front. A
     * control of a key the panel already holds replaces it.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void insertControls(int index, java.util.List items) {
        dropKeysOf(items);
        clientControls.addAll(index < 0 || index > clientControls.size() ? (index < 0 ? 0 : clientControls.size()) : index,
                (java.util.List<java.util.Map<String, Object>>) items);
        recordControls();
    }

    /** Adds controls (their client settings) at the end of the panel; one of a key it holds replaces it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addControls(java.util.List items) {
        dropKeysOf(items);
        clientControls.addAll((java.util.List<java.util.Map<String, Object>>) items);
        recordControls();
    }

    /** Removes the controls of these keys from the panel. */
    public void deleteControls(String... keys) {
        java.util.List<String> gone = java.util.Arrays.asList(keys);
        clientControls.removeIf(c -> gone.contains(String.valueOf(c.get("id"))));
        recordControls();
    }

    @SuppressWarnings("rawtypes")
    private void dropKeysOf(java.util.List items) {
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (Object item : items) {
            keys.add(String.valueOf(((java.util.Map) item).get("id")));
        }
        clientControls.removeIf(c -> keys.contains(String.valueOf(c.get("id"))));
    }

    private void recordControls() {
        java.util.List<Object> shown = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> c : clientControls) {
            shown.add(c.get("id") + "(" + c.get("name") + ")");
        }
        ((FormView) view).setControlState(key, "controls", shown);
    }

    /** The controls the panel holds: the registration's "items": {panel: [keys]}, and those added at run time. */
    public java.util.List<kd.bos.form.control.Control> getItems() {
        if (items != null) {
            return items;
        }
        items = new java.util.ArrayList<>();
        com.alibaba.fastjson.JSONObject f = host.Meta.file(view.getFormShowParameter().getFormId());
        com.alibaba.fastjson.JSONObject all = f == null ? null : f.getJSONObject("items");
        com.alibaba.fastjson.JSONArray keys = all == null ? null : all.getJSONArray(key);
        for (int i = 0; keys != null && i < keys.size(); i++) {
            kd.bos.form.control.Control item = view.getControl(keys.getString(i));
            if (item == null) {
                item = new kd.bos.form.control.Control();
                item.setKey(keys.getString(i));
                item.setView(view);
            }
            items.add(item);
        }
        return items;
    }

    /** Hides some of the panel's controls from its menu; the hidden keys are recorded on the view. */
    public void setHiddenItems(java.util.List<kd.bos.form.control.Control> hiddenItems) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (kd.bos.form.control.Control c : hiddenItems) {
            keys.add(c.getKey());
        }
        ((FormView) view).setControlState(key, "hiddenItems", keys);
    }
}
