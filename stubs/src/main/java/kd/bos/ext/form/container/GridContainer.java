// Stand-in for the host platform: a portal's grid of cards; reset shows the given layout.
package kd.bos.ext.form.container;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class GridContainer extends Control {
    public void reset(String layout) {
        ((FormView) view).setControlState(key, "layout", layout);
    }
}
