// Stand-in for the host platform: a text label on a form; its text is recorded on the form.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Label extends Control {
    public void setText(String text) {
        ((FormView) view).setControlState(key, "text", text);
    }
}
