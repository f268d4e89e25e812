// Stand-in for the host platform: a bill form.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    /** Shows the bill in a status (edit, audit, view, ...). */
    void setBillStatus(BillOperationStatus status);
}
