// Stand-in for the host platform: the data behind a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.mvc.form.FormDataModel;

public class BillModel extends FormDataModel {
    public BillModel(MainEntityType type) {
        super(type);
    }
}
