// Stand-in for the host platform: hears that a lookup (F7) value was picked.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
