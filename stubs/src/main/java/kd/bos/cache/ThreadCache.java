// Stand-in for the host platform: values kept for the current thread (one request).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    /** Ends a request: its values are gone (the host calls this before each of a person's actions). */
    public static void clear() {
        VALUES.get().clear();
    }
}
