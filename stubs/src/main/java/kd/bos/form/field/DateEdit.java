// Stand-in for the host platform: a date field on a form; the range it lets a person pick is recorded on the view.
package kd.bos.form.field;

import java.util.Date;

import host.Values;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class DateEdit extends FieldEdit {

    public void setMinDate(Date date) {
        ((FormView) view).setControlState(key, "minDate", Values.show(date));
    }

    public void setMaxDate(Date date) {
        ((FormView) view).setControlState(key, "maxDate", Values.show(date));
    }

    /** Focusing the field opens its date picker; the picked date comes back as the field's new value. */
    public void focus() {
        ((FormView) view).record("picker " + key + " opened");
    }

    /** Marks the field as the start of a date pair (the field after it closes the range); recorded on the view. */
    public void setIsStartDate(boolean isStartDate) {
        ((FormView) view).setControlState(key, "isStartDate", isStartDate);
    }
}
