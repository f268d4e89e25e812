// Stand-in for the host platform: hears a basedata field's lookup (F7) about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
