// Stand-in for the host platform: an open list; its rows are the bill's stored rows that pass its filters.
package kd.bos.mvc.list;

import java.util.Map;

import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public abstract class AbstractListView extends FormView implements IListView {
    protected AbstractListView(ListShowParameter showParameter, FormDataModel model, Map<String, String> controlTypes) {
        super(showParameter, model, controlTypes);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }
}
