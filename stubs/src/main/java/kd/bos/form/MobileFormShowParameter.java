// Stand-in for the host platform: how a form is opened on a phone (with the position it slides in from).
package kd.bos.form;

import kd.bos.bill.MobileFormPosition;

public class MobileFormShowParameter extends FormShowParameter {
    private MobileFormPosition position;

    public MobileFormPosition getPosition() {
        return position;
    }

    public void setPosition(MobileFormPosition position) {
        this.position = position;
    }
}
