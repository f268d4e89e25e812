// Stand-in for the host platform: the data layer's id source; ids are new for the run's store.
package kd.bos.orm;

import java.util.Map;
import java.util.WeakHashMap;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    private static final Map<Store, long[]> NEXT = new WeakHashMap<>();

    public static ORM create() {
        return new ORM();
    }

    /** A new id, unused in this run (counting up from 900000001). */
    public long genLongId(DynamicObjectType type) {
        synchronized (NEXT) {
            long[] next = NEXT.computeIfAbsent(Store.current(), s -> new long[]{900000000L});
            return ++next[0];
        }
    }

    /** A new id for a row of the entity (by its number), unused in this run. */
    public long genLongId(String entityName) {
        return genLongId((DynamicObjectType) null);
    }

    /** As many new ids for rows of the entity (by its number), unused in this run. */
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(entityName);
        }
        return ids;
    }
}
