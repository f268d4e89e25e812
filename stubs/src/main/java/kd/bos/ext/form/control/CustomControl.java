// Stand-in for the host platform: a custom (client-side) control; the data sent to it is recorded on the view.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {
    public void setData(Object data) {
        // maps, lists and plain values as they print; an object of the app's own class as the client gets it (JSON)
        boolean plain = data == null || data instanceof java.util.Map || data instanceof java.util.Collection
                || data instanceof CharSequence || data instanceof Number || data instanceof Boolean;
        ((FormView) view).record("control " + key + " data: " + (plain ? data : com.alibaba.fastjson.JSON.toJSONString(data)));
    }
}
