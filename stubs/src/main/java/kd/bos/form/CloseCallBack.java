// Stand-in for the host platform: which plugin hears, under which action id, that a shown form closed.
package kd.bos.form;

public class CloseCallBack {
    private Object plugin;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    private String className;

    /** The class that handles the close instead of the plugin. */
    public void setClassName(String className) {
        this.className = className;
    }

    /** The class that hears the close: the one set, else the plugin's class (or the class name given). */
    public String getClassName() {
        if (className != null) {
            return className;
        }
        return plugin == null ? null : plugin instanceof String ? (String) plugin : plugin.getClass().getName();
    }
}
