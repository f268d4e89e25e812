// Stand-in for the host platform: the grid that shows an entry's rows.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners = new java.util.ArrayList<>();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** Ticks the rows and moves the focus to the given row; recorded on the form. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        getEntryState().setFocusRow(focusRow);
    }

    /** The grid binds its rows (when the form binds its data): every bind listener hears it. */
    public void bindData() {
        kd.bos.form.control.events.EntryGridBindDataEvent e = new kd.bos.form.control.events.EntryGridBindDataEvent(this);
        for (kd.bos.form.control.events.EntryGridBindDataListener l : new java.util.ArrayList<>(dataBindListeners)) {
            l.entryGridBindData(e);
        }
    }

    /** Sends the grid's late-worked summary to the client; the stand-in's client needs none. */
    public void postLazySummaryAction() {
    }
}
