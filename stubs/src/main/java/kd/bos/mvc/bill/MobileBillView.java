// Stand-in for the host platform: an open bill form on a phone.
package kd.bos.mvc.bill;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.mvc.form.FormDataModel;

public class MobileBillView extends BillView implements IMobileView {
    public MobileBillView(FormShowParameter showParameter, FormDataModel model, Map<String, String> controlTypes) {
        super(showParameter, model, controlTypes);
    }

    /** The id of the form shown on the phone. */
    public String getFormId() {
        return getFormShowParameter().getFormId();
    }
}
