// Stand-in for the host platform: hears a list gather the filters of its query.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
