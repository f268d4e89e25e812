// Stand-in for the host platform: the base of mobile list plugins.
package kd.bos.list.plugin;

public abstract class AbstractMobListPlugin extends AbstractListPlugin {
    public void mobFilterSortInit(kd.bos.form.events.MobFilterSortInitArgs args) {
    }

    public void contextMenuClick(kd.bos.form.events.ContextMenuClickEvent e) {
    }
}
