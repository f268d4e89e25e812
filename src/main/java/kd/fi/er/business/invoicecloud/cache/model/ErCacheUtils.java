package kd.fi.er.business.invoicecloud.cache.model;

import kd.bos.entity.cache.AppCache;

/**
 * The expense app's shared cache (the app cache of "er"), its entries grouped by kind: a key is kept as
 * "kind:key".
 */
public class ErCacheUtils {

    private static final String APP = "er";

    public static String get(String kind, String key) {
        return AppCache.get(APP).get(kind + ":" + key, String.class);
    }

    public static void put(String kind, String key, String value) {
        AppCache.get(APP).put(kind + ":" + key, value);
    }

    public static void remove(String kind, String key) {
        AppCache.get(APP).remove(kind + ":" + key);
    }
}
