package kd.fi.er.business.invoicecloud.v2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The users an import's invoices name (passengers), by name.
 */
public class UserGroup {

    private final Map<String, DynamicObject> byName = new LinkedHashMap<>();

    public UserGroup(List<DynamicObject> users) {
        if (users != null) {
            for (DynamicObject user : users) {
                byName.putIfAbsent(user.getString("name"), user);
            }
        }
    }

    /** The user of that name, or null. */
    public DynamicObject getByName(String name) {
        return name == null ? null : byName.get(name);
    }
}
