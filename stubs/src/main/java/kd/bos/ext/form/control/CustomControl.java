// Stand-in for the host platform: a custom (client-side) control; the data sent to it is recorded on the view.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {
    public void setData(Object data) {
        ((FormView) view).record("control " + key + " data: " + data);
    }
}
