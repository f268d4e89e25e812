// Stand-in for the host platform: the apps' shared caches, one map per app for the run.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.TreeMap;

public class AppCache {
    private static final Map<String, Map<String, Object>> CACHES = new TreeMap<>();

    public static IAppCache get(String appId) {
        Map<String, Object> values = all(appId);
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void put(String key, Object value, int timeoutSeconds) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }

    /** One app's cached values, for the host's seeding and printing. */
    public static Map<String, Object> all(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new TreeMap<>());
    }

    public static void clear() {
        CACHES.clear();
    }
}
