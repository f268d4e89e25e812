// Stand-in for the host platform: hears a row of a grid tapped.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }
}
