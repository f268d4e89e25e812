package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Common look-ups of users and their organizations.
 */
public class CommonServiceHelper {

    /**
     * The user's id, number and name, and under "org" the department of the user's main job (the
     * first department row that is not a part-time job). Empty when the user does not exist.
     */
    public static Map<String, Object> getUserMap(Long userId) {
        Map<String, Object> userMap = new HashMap<>();
        DynamicObject user = userId == null ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return userMap;
        }
        userMap.put("id", user.getPkValue());
        userMap.put("number", user.getString("number"));
        userMap.put("name", user.getString("name"));
        for (DynamicObject entry : user.getDynamicObjectCollection("entryentity")) {
            if (!entry.getBoolean("ispartjob") && entry.getDynamicObject("dpt") != null) {
                userMap.put("org", entry.getDynamicObject("dpt"));
                break;
            }
        }
        return userMap;
    }
}
