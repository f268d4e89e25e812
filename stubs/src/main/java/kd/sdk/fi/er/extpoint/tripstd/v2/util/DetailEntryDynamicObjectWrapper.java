// Stand-in for the host platform: a trip bill's detail row (entryentity) with its trip row and bill above it.
package kd.sdk.fi.er.extpoint.tripstd.v2.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DetailEntryDynamicObjectWrapper {
    private final DynamicObject detailEntry;

    public DetailEntryDynamicObjectWrapper(DynamicObject detailEntry) {
        this.detailEntry = detailEntry;
    }

    public DynamicObject getDetailEntry() {
        return detailEntry;
    }

    /** The trip row (tripentry) the detail row belongs to; null for a row on its own. */
    public DynamicObject getTripEntry() {
        return detailEntry.getParent() instanceof DynamicObject ? (DynamicObject) detailEntry.getParent() : null;
    }

    /** The bill the row belongs to; null for a row on its own. */
    public DynamicObject getBill() {
        DynamicObject trip = getTripEntry();
        return trip != null && trip.getParent() instanceof DynamicObject ? (DynamicObject) trip.getParent() : null;
    }

    /**
     * A value by field name from the detail row, else its trip row, else its bill; null when none of
     * them has the field.
     */
    public Object getValueSafe(String name) {
        for (DynamicObject holder : new DynamicObject[]{detailEntry, getTripEntry(), getBill()}) {
            if (holder != null && holder.getDynamicObjectType().getProperty(name) != null) {
                return holder.get(name);
            }
        }
        return null;
    }
}
