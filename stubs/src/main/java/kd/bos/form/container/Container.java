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

    /** The controls the panel holds: the registration's "items": {panel: [keys]}. */
    public java.util.List<kd.bos.form.control.Control> getItems() {
        java.util.List<kd.bos.form.control.Control> items = new java.util.ArrayList<>();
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
}
