// Stand-in for the host platform: what every form plugin is.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();

    /** The plugin's name as the form registers it: its class name. */
    default String getPluginName() {
        return getClass().getName();
    }

    /** Before a toolbar item's click: a plugin may cancel it. */
    default void beforeItemClick(kd.bos.form.control.events.BeforeItemClickEvent evt) {
    }
}
