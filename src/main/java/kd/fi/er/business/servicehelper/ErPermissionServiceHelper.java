package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The organizations in which the current user holds a permission on one of the app's entities.
 */
public class ErPermissionServiceHelper {

    /** The permission item of querying (viewing) an entity's data. */
    public static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /** The organizations the current user may query the entity in; all organizations when the permission covers all. */
    public static List<Long> getOrgListWithQueryPerm(String appId, String entityNum) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityNum, QUERY_PERM_ITEM);
        if (!result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        List<Long> all = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            all.add(org.getLong("id"));
        }
        return all;
    }

    /**
     * In XK mode: the business units (organization view "10") in which the current user holds the
     * permission item on the entity; all units of that view when the permission covers all.
     */
    public static List<Long> getOrgListWithPermForXK(String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10",
                appId, entityNum, permItemId);
        return result.hasAllOrgPerm() ? OrgUnitServiceHelper.getAllOrgByViewId(10L, false) : result.getHasPermOrgs();
    }

    /**
     * Narrows an organization lookup to the organizations in which the current user may query the entity: adds
     * "field in (those organizations)" to the filters, unless the permission covers all organizations. The
     * permission item is the query item when none is given.
     */
    public static void setOrgFilterByPerm(List<kd.bos.orm.query.QFilter> qFilters, String field, String appId,
                                          String entityNum, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityNum, permItemId == null ? QUERY_PERM_ITEM : permItemId);
        if (!result.hasAllOrgPerm()) {
            qFilters.add(new kd.bos.orm.query.QFilter(field, "in", result.getHasPermOrgs()));
        }
    }
}
