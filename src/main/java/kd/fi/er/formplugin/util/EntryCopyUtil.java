package kd.fi.er.formplugin.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * Copies entry rows from one collection into another, field by field, so that the copies belong to the target.
 */
public class EntryCopyUtil {

    /** Appends copies of the source rows, with their sub-entries, to the target. */
    public static void copyColl2TargetColl(DynamicObjectCollection target, DynamicObjectCollection source) {
        copyColl2TargetColl(target, source, target.size(), true);
    }

    /** Inserts copies of the source rows, with their sub-entries, into the target from the index on. */
    public static void copyColl2TargetColl(DynamicObjectCollection target, DynamicObjectCollection source, int index) {
        copyColl2TargetColl(target, source, index, true);
    }

    /**
     * Inserts copies of the source rows into the target from the index on (appended when the index is past the
     * end); the rows' sub-entries are copied only when asked.
     */
    public static void copyColl2TargetColl(DynamicObjectCollection target, DynamicObjectCollection source, int index,
                                           boolean withSubEntry) {
        int at = Math.max(0, Math.min(index, target.size()));
        for (DynamicObject row : source) {
            DynamicObject copy = new DynamicObject(target.getDynamicObjectType());
            target.add(at++, copy);
            copy(row, copy, Collections.emptySet(), withSubEntry);
        }
    }

    /** Appends a copy of one row, with its sub-entries, to the target. */
    public static void copyEntry2TargetColl(DynamicObjectCollection target, DynamicObject row) {
        DynamicObject copy = target.addNew();
        copy(row, copy, Collections.emptySet(), true);
    }

    /** Copies the fields of one row onto another, but the excluded ones; sub-entries are copied as rows. */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, Set<String> excluded) {
        copy(source, target, excluded, true);
    }

    private static void copy(DynamicObject source, DynamicObject target, Set<String> excluded, boolean withSubEntry) {
        for (IDataEntityProperty p : target.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (excluded.contains(name) || !source.containsProperty(name)) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                if (withSubEntry) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    rows.clear();
                    copyColl2TargetColl(rows, source.getDynamicObjectCollection(name), 0, true);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }

    /**
     * Replaces the named entries of the target model with copies of the source model's rows (both forms show the
     * same bill, e.g. a child page and its parent).
     */
    public static void copyEntry2TargetEntry(kd.bos.entity.datamodel.IDataModel source, kd.bos.entity.datamodel.IDataModel target,
                                             Set<String> entryKeys) {
        for (String entryKey : entryKeys) {
            if (source.getProperty(entryKey) == null || target.getProperty(entryKey) == null) {
                continue;
            }
            DynamicObjectCollection targetRows = target.getEntryEntity(entryKey);
            targetRows.clear();
            copyColl2TargetColl(targetRows, source.getEntryEntity(entryKey));
            target.updateEntryCache(targetRows);
        }
    }
}
