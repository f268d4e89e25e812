package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * The travelers of a bill (bos_user, with their departments "entryentity.dpt"), loaded once for a whole pass
 * over the bill's trip rows.
 */
public class UserDynamicObj {

    private final Map<Long, DynamicObject> userObjMap = new HashMap<>();

    /** Loads the users of the given ids; ids of no user are left out. */
    public void initialMapByUser(Set<Long> userIds) {
        userObjMap.clear();
        for (Map.Entry<Object, DynamicObject> user : CommonServiceHelper.getUsers(userIds).entrySet()) {
            userObjMap.put(((Number) user.getKey()).longValue(), user.getValue());
        }
    }

    public Map<Long, DynamicObject> getUserObjMap() {
        return userObjMap;
    }
}
