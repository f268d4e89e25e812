package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.context.RequestContext;

/**
 * Values shared by the steps of one user action (one request): what an earlier event leaves for a later one.
 */
public class ActionLocalCache {

    private static final Map<RequestContext, ActionLocalCache> CACHES = new WeakHashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    /** The cache of the current request. */
    public static synchronized ActionLocalCache get() {
        return CACHES.computeIfAbsent(RequestContext.get(), k -> new ActionLocalCache());
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** The value under the key; the given default when there is none. */
    public Object getDefaultIfNull(String key, Object defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
