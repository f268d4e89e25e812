// Stand-in for the host platform: the users' service, answering from the store's bos_user rows.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's id, number, name, phone and email; an empty map when the user is not stored. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,name,phone,email",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (user != null) {
            for (String field : new String[]{"id", "number", "name", "phone", "email"}) {
                info.put(field, user.get(field));
            }
        }
        return info;
    }
}
