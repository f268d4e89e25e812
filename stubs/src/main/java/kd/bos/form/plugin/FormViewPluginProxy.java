// Stand-in for the host platform: the plugins a form carries, as its service.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<? extends IFormPlugin> plugIns) {
        this.plugIns = new ArrayList<>(plugIns);
    }

    /** The form's plugins, in their registered order. */
    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    /** The form's plugin of that name (its class name), or null. */
    public IFormPlugin getPlugin(String name) {
        for (IFormPlugin plugIn : plugIns) {
            if (plugIn.getPluginName().equals(name)) {
                return plugIn;
            }
        }
        return null;
    }

    /** Lets every plugin of the form register its listeners. */
    public void fireRegisterListener(java.util.EventObject e) {
        for (IFormPlugin plugIn : plugIns) {
            if (plugIn instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugIn).registerListener(e);
            }
        }
    }
}
