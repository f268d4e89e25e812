// Stand-in for the host platform: a picture on a form; its address is recorded on the form.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Image extends Control {
    public void setUrl(String url) {
        ((FormView) view).setControlState(key, "url", url);
    }
}
