// Stand-in for the host platform: a control showing HTML content.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Html extends Control {
    public void setConent(String content) {
        ((FormView) view).setControlState(key, "content", content);
    }
}
