// Stand-in for the host platform: users' permissions, served from the store's "perm_userorg" rows
// (user, entity, org; optional app, permitem, view; "allorg": true grants every organization).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Values;
import host.Store;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return find(userId, null, appId, entityNum, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewNumber, String appId, String entityNum,
                                                  String permItemId) {
        return find(userId, viewNumber, appId, entityNum, permItemId);
    }

    private static HasPermOrgResult find(Object userId, String view, String appId, String entityNum, String permItemId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (Map<String, Object> row : Store.current().rows("perm_userorg")) {
            if (Values.compare(row.get("user"), userId) != 0 || !matches(row, "entity", entityNum)
                    || !matches(row, "app", appId) || !matches(row, "permitem", permItemId) || !matches(row, "view", view)) {
                continue;
            }
            if (Values.toBoolean(row.get("allorg"))) {
                all = true;
            } else if (row.get("org") != null && !orgs.contains(Values.toLong(row.get("org")))) {
                orgs.add(Values.toLong(row.get("org")));
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    /** A row without the key holds for any value. */
    private static boolean matches(Map<String, Object> row, String key, String value) {
        Object v = row.get(key);
        return v == null || value == null || v.toString().equals(value);
    }

    /**
     * The condition a user's operation rules put on an entity's bills for a permission item: the store's
     * "perm_operationrule" rows (user, entity, permitem, "filter" written as text such as "org = 100"), joined
     * by "or"; null when the user has no rule there.
     */
    public static kd.bos.orm.query.QFilter getOperationRuleFilter(long userId, String appId, String entityNum,
                                                                  String permItem, Map<String, Object> variables) {
        kd.bos.orm.query.QFilter result = null;
        for (Map<String, Object> row : Store.current().rows("perm_operationrule")) {
            if (Values.compare(row.get("user"), userId) != 0 || !matches(row, "entity", entityNum)
                    || !matches(row, "permitem", permItem) || row.get("filter") == null) {
                continue;
            }
            kd.bos.orm.query.QFilter rule = kd.bos.orm.query.QFilter.of(row.get("filter").toString());
            result = result == null ? rule : result.or(rule);
        }
        return result;
    }
}
