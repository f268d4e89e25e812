// Stand-in for the host platform: an entry shown as cards on a phone; per-row child states are recorded on the form.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            ((FormView) view).setControlState(key + "[" + row + "]." + k, "visible", visible);
        }
    }

    /** Sets properties (such as "text") of controls inside one card row; recorded on the view. */
    public void setCustomProperties(String entryKey, int row, java.util.Map<String, Object> properties) {
        ((kd.bos.mvc.form.FormView) view).record("control " + entryKey + "[" + row + "] properties: " + properties);
    }
}
