// Stand-in for the host platform: an open list on a phone.
package kd.bos.mvc.list;

import java.util.Map;

import kd.bos.form.IMobileView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;

public class MobileListView extends AbstractListView implements IMobileView {
    public MobileListView(ListShowParameter showParameter, FormDataModel model, Map<String, String> controlTypes) {
        super(showParameter, model, controlTypes);
    }
}
