// Stand-in for the host platform: organizations (entity bos_org in the store, linked by "parent").
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /**
     * The company an organization belongs to: the organization itself or its nearest parent whose
     * org pattern type is 1 or 2 (a company); null when there is none.
     */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Object id = orgId;
        for (int guard = 0; id != null && guard < 50; guard++) {
            List<DynamicObject> rows = Store.current().load("bos_org", new QFilter("id", "=", id).toArray());
            if (rows.isEmpty()) {
                return null;
            }
            DynamicObject org = rows.get(0);
            String pattern = String.valueOf(org.get("orgpattern.patterntype"));
            if ("1".equals(pattern) || "2".equals(pattern)) {
                Map<String, Object> company = new HashMap<>();
                company.put("id", org.getLong("id"));
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            Object parent = org.get("parent");
            id = parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent;
        }
        return null;
    }

    /**
     * The organizations of an organization view: the store's "bos_org_structure" rows (view, org);
     * without includeDisabled, organizations whose bos_org row is disabled ("enable" false) are left out.
     */
    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        List<Long> orgs = new java.util.ArrayList<>();
        for (Map<String, Object> row : Store.current().rows("bos_org_structure")) {
            if (host.Values.toLong(row.get("view")) != viewId) {
                continue;
            }
            Long org = host.Values.toLong(row.get("org"));
            Map<String, Object> orgRow = Store.current().find("bos_org", org);
            boolean disabled = orgRow != null && orgRow.containsKey("enable") && !host.Values.toBoolean(orgRow.get("enable"));
            if ((includeDisabled || !disabled) && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /**
     * Whether an organization has a business function (its bos_org row's "orgfunctions", function numbers such as
     * "09" asset or "10" accounting, comma-separated).
     */
    public static boolean checkOrgFunction(Long orgId, String function) {
        Map<String, Object> org = orgId == null ? null : Store.current().find("bos_org", orgId);
        Object functions = org == null ? null : org.get("orgfunctions");
        return functions != null && java.util.Arrays.asList(functions.toString().split("\\s*,\\s*")).contains(function);
    }

    /**
     * The organizations of one business view that an organization of another view is related to: the store's
     * "bos_org_biz_relation" rows (fromview, toview, fromorg, toorg).
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long fromOrgId, boolean includeDisabled) {
        List<Long> orgs = new java.util.ArrayList<>();
        for (Map<String, Object> row : Store.current().rows("bos_org_biz_relation")) {
            if (fromViewType.equals(String.valueOf(row.get("fromview"))) && toViewType.equals(String.valueOf(row.get("toview")))
                    && fromOrgId != null && host.Values.toLong(row.get("fromorg")) == fromOrgId) {
                Long org = host.Values.toLong(row.get("toorg"));
                if (!orgs.contains(org)) {
                    orgs.add(org);
                }
            }
        }
        return orgs;
    }
}
