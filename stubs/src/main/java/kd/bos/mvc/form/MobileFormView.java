// Stand-in for the host platform: an open form on a phone.
package kd.bos.mvc.form;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileFormView extends FormView implements IMobileView {
    public MobileFormView(FormShowParameter showParameter, FormDataModel model, Map<String, String> controlTypes) {
        super(showParameter, model, controlTypes);
    }

    /** The page switches between editing and viewing. */
    public void setStatus(kd.bos.bill.OperationStatus status) {
        showParameter.setStatus(status);
        record("status " + status);
    }
}
