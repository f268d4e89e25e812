package kd.fi.er.business.businessutil;

import kd.bos.form.IFormView;

/**
 * The trip cards of a trip bill shown collapsed (each trip as its one-line abstract, its expense rows
 * "entryentity" hidden) or expanded. The state is kept in the page cache under "tripcollapse"; the toolbar offers
 * the other state ("showalltrip" when collapsed, "collapsetrip" when expanded).
 */
public class CardFlexUtil {

    private static final String CACHE_KEY = "tripcollapse";

    /** Collapses (true) or expands (false) the trip cards and remembers it. */
    public static void setCollapse(IFormView view, boolean collapse) {
        view.getPageCache().put(CACHE_KEY, String.valueOf(collapse));
        view.setVisible(!collapse, "entryentity");
        view.setVisible(collapse, "showalltrip");
        view.setVisible(!collapse, "collapsetrip");
    }

    /** Shows the cards as last chosen on this page (expanded at first). */
    public static void setShowAbstract(IFormView view) {
        setCollapse(view, Boolean.parseBoolean(view.getPageCache().get(CACHE_KEY)));
    }
}
