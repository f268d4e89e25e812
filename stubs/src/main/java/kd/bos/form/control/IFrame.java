// Stand-in for the host platform: an embedded page; the address it shows is recorded on the view.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class IFrame extends Control {
    public void setSrc(String src) {
        ((FormView) view).setControlState(key, "src", src);
    }
}
