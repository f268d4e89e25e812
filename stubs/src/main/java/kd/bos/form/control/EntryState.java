// Stand-in for the host platform: a grid's state on the client (its focused row).
package kd.bos.form.control;

public class EntryState extends AbstractGrid.GridState {
    private int focusRow = -1;

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    private String focusField = "";

    /** The field of the focused row the person clicked in ("" when none). */
    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField == null ? "" : focusField;
    }
}
