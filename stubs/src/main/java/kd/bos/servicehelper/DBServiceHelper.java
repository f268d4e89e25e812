// Stand-in for the host platform: new ids for a table's rows, unique within the run's store.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import host.Store;

public class DBServiceHelper {
    private static final Map<Store, Map<String, Long>> NEXT = new WeakHashMap<>();

    public static long[] genLongIds(String tableName, int count) {
        Map<String, Long> next = NEXT.computeIfAbsent(Store.current(), k -> new HashMap<>());
        long start = next.getOrDefault(tableName, 900001L);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = start + i;
        }
        next.put(tableName, start + count);
        return ids;
    }
}
