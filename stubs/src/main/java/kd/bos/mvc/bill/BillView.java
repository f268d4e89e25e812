// Stand-in for the host platform: an open bill form.
package kd.bos.mvc.bill;

import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter showParameter, FormDataModel model, Map<String, String> controlTypes) {
        super(showParameter, model, controlTypes);
    }

    @Override
    public void setBillStatus(kd.bos.bill.BillOperationStatus status) {
        if (getFormShowParameter() instanceof kd.bos.bill.BillShowParameter) {
            ((kd.bos.bill.BillShowParameter) getFormShowParameter()).setBillStatus(status);
        }
    }
}
