// Stand-in for the host platform: a city field (basedata of administrative divisions) on a form.
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class CityEdit extends BasedataEdit {
    /** Clicking the field opens its city picker; the picked city comes back as the field's new value. */
    @Override
    public void click() {
        ((FormView) view).record("picker " + key + " opened");
        super.click();
    }
}
