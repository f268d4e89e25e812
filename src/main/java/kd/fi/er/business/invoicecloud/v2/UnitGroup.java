package kd.fi.er.business.invoicecloud.v2;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The measure units an import's invoice items may name, by name.
 */
public class UnitGroup {

    private final Map<String, Long> unitIds = new LinkedHashMap<>();

    public UnitGroup(DynamicObjectCollection units) {
        if (units != null) {
            for (DynamicObject unit : units) {
                unitIds.putIfAbsent(unit.getString("name"), unit.getLong("id"));
            }
        }
    }

    /** The id of the unit of that name, or null. */
    public Long getUnitId(String name) {
        return name == null ? null : unitIds.get(name);
    }
}
