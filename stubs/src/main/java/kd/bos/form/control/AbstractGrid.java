// Stand-in for the host platform: a grid of entry rows; selecting rows is recorded on the form.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;

public abstract class AbstractGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private int[] selectedRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** A person taps a row: it becomes the focused and current row, then every listener hears it. */
    public void rowClick(int row) {
        entryState.setFocusRow(row);
        view.getModel().setEntryCurrentRowIndex(key, row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A person clicks the hyperlink cell of a field in a row: every listener hears it. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, rowIndex);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }

    public void selectRows(int... rows) {
        selectedRows = rows.clone();
        if (view instanceof FormView) {
            ((FormView) view).setControlState(key, "selected", Arrays.toString(rows));
        }
    }

    /** The rows ticked in the grid (by a person or by the form). */
    public int[] getSelectRows() {
        return selectedRows.clone();
    }

    /** A grid's state on the client. */
    public static class GridState {
        public int getFocusRow() {
            return -1;
        }
    }

    /** The entry the grid shows: the grid's own key. */
    public String getEntryKey() {
        return key;
    }
}
