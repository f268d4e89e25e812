package kd.fi.er.business.utils;

import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Common helpers of the expense app: the app cache ("er") and the deployment mode.
 */
public class ErCommonUtils {

    private static final String APP_ID = "er";

    /**
     * Whether the system runs in XK mode, where licences follow a licence control model
     * (module or kit) instead of plain feature groups. Read from the system parameter "xkmode".
     */
    public static boolean isXkModeType() {
        Object mode = SystemParamServiceHelper.getSystemParameter("xkmode");
        return mode != null && Boolean.parseBoolean(mode.toString());
    }

    /**
     * Removes one key from the expense app's cache; a blank key removes nothing.
     */
    public static void removeKeyFromAppCache(String key) {
        if (key == null || key.trim().isEmpty()) {
            return;
        }
        AppCache.get(APP_ID).remove(key);
    }
}
