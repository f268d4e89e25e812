// Stand-in for the host platform: hears a tab chosen.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
