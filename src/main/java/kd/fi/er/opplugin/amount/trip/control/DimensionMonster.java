package kd.fi.er.opplugin.amount.trip.control;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The dimensions a trip detail row is held to its standards by: its expense item and the standards it
 * matched ("accstandjson"). Rows with the same key share one standard.
 */
public class DimensionMonster {
    private final DynamicObject detailEntry;

    public DimensionMonster(DynamicObject detailEntry) {
        this.detailEntry = detailEntry;
    }

    public String getKey() {
        DynamicObject item = detailEntry.getDynamicObject("expenseitem");
        Object stands = detailEntry.containsProperty("accstandjson") ? detailEntry.get("accstandjson") : null;
        return (item == null ? "" : String.valueOf(item.getPkValue())) + "|" + (stands == null ? "" : stands);
    }
}
