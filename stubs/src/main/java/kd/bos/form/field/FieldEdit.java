// Stand-in for the host platform: a field's edit control; whether a person must fill it is recorded on the view.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        ((FormView) view).setControlState(key, "mustInput", mustInput);
    }
}
