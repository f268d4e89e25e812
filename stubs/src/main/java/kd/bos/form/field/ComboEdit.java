// Stand-in for the host platform: a drop-down field on a form; the items it shows are recorded on the view.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class ComboEdit extends Control {

    /** The field's property in the form's data model. */
    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    public void setComboItems(List<ComboItem> items) {
        ((FormView) view).setControlState(key, "items", items.toString());
    }
}
