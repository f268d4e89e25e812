package kd.fi.er.business.ext.helper;

import java.util.List;
import java.util.function.Function;

import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;

/**
 * Calls the extensions registered at one of the app's extension points.
 */
public class ErExtHelper {

    /** The answers of the extensions registered at the point, each given the arguments; empty when none is. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<Object> invokeMutiParamsExpandPlugin(ErExtcaseEnum extcase, Object[] args) {
        PluginProxy<Function<Object[], Object>> proxy = PluginProxy.create(null, (Class) Function.class,
                extcase.getExtensionPoint(), null);
        return proxy.callReplace(plugin -> plugin.apply(args));
    }
}
