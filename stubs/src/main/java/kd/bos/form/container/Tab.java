// Stand-in for the host platform: a tab panel; the active tab is recorded on the view, listeners hear a tab chosen.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Shows a tab as the active one (the person sees it; no tab select event follows). */
    public void activeTab(String tabKey) {
        ((FormView) view).setControlState(key, "active", tabKey);
    }

    /** A person taps a tab: it becomes the active one and every listener hears it. */
    public void selectTab(String tabKey) {
        activeTab(tabKey);
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }
}
