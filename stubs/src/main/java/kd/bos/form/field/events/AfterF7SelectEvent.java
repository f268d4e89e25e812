// Stand-in for the host platform: a lookup (F7) value was picked, from the list or typed in.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRow listSelectedRow;
    private final List<Object> inputValues = new ArrayList<>();

    public AfterF7SelectEvent(Object source, ListSelectedRow listSelectedRow) {
        super(source);
        this.listSelectedRow = listSelectedRow;
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRow;
    }

    public List<Object> getInputValues() {
        return inputValues;
    }
}
