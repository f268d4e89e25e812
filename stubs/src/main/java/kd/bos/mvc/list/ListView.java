// Stand-in for the host platform: an open list on a computer.
package kd.bos.mvc.list;

import java.util.Map;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;

public class ListView extends AbstractListView {
    public ListView(ListShowParameter showParameter, FormDataModel model, Map<String, String> controlTypes) {
        super(showParameter, model, controlTypes);
    }
}
