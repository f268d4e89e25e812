// Stand-in for the host platform: the extensions registered at an extension point (none are registered here).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return new PluginProxy<>();
    }

    public List<T> getPlugins() {
        return plugins;
    }

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extensionPoint, Object filter) {
        return new PluginProxy<>();
    }

    /** Calls every registered extension (none here) with the call given. */
    public <R> List<R> callReplace(java.util.function.Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
