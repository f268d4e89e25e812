// Stand-in for the host platform: a text field on a form; whether it must be filled is recorded on the view.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class TextEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((FormView) view).setControlState(key, "mustInput", mustInput);
    }

    private final java.util.List<kd.bos.form.control.events.ClickListener> buttonClickListeners = new java.util.ArrayList<>();

    /** Listens to the button inside the field. */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        buttonClickListeners.add(listener);
    }
}
