// Stand-in for the host platform: the portal page plugin; on binding it lays out the cards from the saved layout.
package kd.bos.portal.pluginnew;

import java.util.EventObject;

import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GridContainerPlugin extends AbstractFormPlugin {
    /** The saved layout is the page's "gridlayout" parameter (a JSON array of cards). */
    @Override
    public void afterBindData(EventObject e) {
        Object layout = getView().getFormShowParameter().getCustomParam("gridlayout");
        if (layout != null) {
            resetGridContainerLayout(layout.toString());
        }
    }

    public void resetGridContainerLayout(String layout) {
        GridContainer gc = getView().getControl("gridcontainerap");
        gc.reset(layout);
    }
}
