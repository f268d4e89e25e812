// Stand-in for the host platform: how a bill form is opened (a form show parameter with the bill's id).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    /** The bill status it was shown in; unless set, the one its form status stands for. */
    public BillOperationStatus getBillStatus() {
        if (billStatus != null) {
            return billStatus;
        }
        OperationStatus status = getStatus();
        return status == null ? BillOperationStatus.ADDNEW : BillOperationStatus.valueOf(status.name());
    }

    public int getBillStatusValue() {
        return getBillStatus().getValue();
    }

    /** The bill status it is shown in; the form opens in the status it stands for (VIEW for submitted, audited). */
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        setStatus(billStatus.getValue() > 2 ? OperationStatus.VIEW : OperationStatus.valueOf(billStatus.name()));
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    private String billTypeId;
    private boolean disableLayoutScheme;
    private boolean hasRight;

    public String getBillTypeId() {
        return billTypeId;
    }

    /** The bill type (layout) the bill opens with. */
    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    public void setDisableLayoutScheme(boolean disableLayoutScheme) {
        this.disableLayoutScheme = disableLayoutScheme;
    }

    /** Opened with the right to view it already granted. */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    @Override
    public String toString() {
        // a bill prints the bill status it is shown in
        return getFormId() + (getStatus() == null ? "" : " " + getBillStatus())
                + (getCustomParams().isEmpty() ? "" : " " + getCustomParams())
                + (pkId == null ? "" : " pk " + pkId) + (billTypeId == null ? "" : " billtype " + billTypeId);
    }
}
