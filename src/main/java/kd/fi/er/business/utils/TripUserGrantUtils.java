package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.SupplierServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The grants a user gives the travel suppliers (er_trip_usergrant) to receive his data, and the suppliers
 * (business information er_biz_info) that ask for one.
 */
public class TripUserGrantUtils {

    private static final String BIZ_INFO = "er_biz_info";
    private static final String BIZ_INFO_FIELDS = "id,number,name,authroziedcontent_tag,istrial,trialorg";

    /** The suppliers a page asks grants for: its custom parameter "server" (numbers, comma separated). */
    public static String getViewParamServer(FormShowParameter parameter) {
        Object server = parameter.getCustomParam("server");
        return server == null ? null : server.toString();
    }

    /** A supplier's business information, by its number. */
    public static DynamicObjectCollection getServers(String serverNumber) {
        return QueryServiceHelper.query(BIZ_INFO, BIZ_INFO_FIELDS, new QFilter[]{new QFilter("number", "=", serverNumber)});
    }

    /**
     * The enabled suppliers (all, or those named in the comma separated list) the current user has not granted
     * yet, in number order.
     */
    public static DynamicObjectCollection getNotGrantServers(String serverStr) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        if (StringUtils.isNotBlank(serverStr)) {
            filters.add(new QFilter("number", "in", Arrays.asList(StringUtils.split(serverStr, ','))));
        }
        Set<String> granted = new HashSet<>();
        for (DynamicObject grant : QueryServiceHelper.query("er_trip_usergrant", "grantservers", new QFilter[]{
                new QFilter("grantuser", "=", RequestContext.get().getCurrUserId()), new QFilter("grant", "=", "1")})) {
            granted.add(grant.getString("grantservers"));
        }
        DynamicObjectCollection servers = QueryServiceHelper.query(BIZ_INFO, BIZ_INFO_FIELDS,
                filters.toArray(new QFilter[0]), "number");
        servers.removeIf(server -> granted.contains(server.getString("number")));
        return servers;
    }

    /**
     * The suppliers the current user may use: a supplier still on trial ("istrial") only for its trial
     * organization ("trialorg"), the others for everyone.
     */
    public static List<DynamicObject> judgeTrial(DynamicObjectCollection servers) {
        List<DynamicObject> usable = new ArrayList<>();
        long orgId = RequestContext.get().getOrgId();
        for (DynamicObject server : servers) {
            if (!server.getBoolean("istrial") || server.getLong("trialorg") == orgId) {
                usable.add(server);
            }
        }
        return usable;
    }

    /**
     * Asks the current user for the grants still missing: of the enabled suppliers (all, or those named in the
     * comma separated list) that he may use and has not granted, those that ask for a grant
     * ("authroziedcontent_tag") open the grant reminder (PC or mobile) together.
     */
    public static void checkServerAuth(kd.bos.form.IFormView view, String serverStr, boolean isPc) {
        List<String> toGrant = new ArrayList<>();
        for (DynamicObject server : judgeTrial(getNotGrantServers(serverStr))) {
            String tag = server.getString("authroziedcontent_tag");
            if (StringUtils.isNotBlank(tag) && !"0".equals(tag) && !"false".equalsIgnoreCase(tag)) {
                toGrant.add(server.getString("number"));
            }
        }
        if (toGrant.isEmpty()) {
            return;
        }
        FormShowParameter parameter = isPc ? new FormShowParameter() : new kd.bos.form.MobileFormShowParameter();
        parameter.setFormId(isPc ? "er_trip_auth" : "er_trip_auth_mob");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("server", String.join(",", toGrant));
        view.showForm(parameter);
    }

    /** The current user's number (bos_user); empty when the user is not stored. */
    public static String getCurrentUserNo() {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number",
                new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())});
        return user == null ? "" : user.getString("number");
    }

    /**
     * Tells each granted supplier's server about the grant (the user's number and, when given, whether he logs in
     * on the supplier's platform and the trip request he books for).
     */
    public static void syncData(List<DynamicObject> grants, Object loginExternalPlatforms, Object applyBillId) {
        for (DynamicObject grant : grants) {
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("userno", grant.getString("grantuserno"));
            request.put("grant", grant.getString("grant"));
            if (loginExternalPlatforms != null) {
                request.put("loginExternalPlatforms", loginExternalPlatforms);
            }
            if (applyBillId != null) {
                request.put("applyBillId", applyBillId);
            }
            SupplierServer.call(grant.getString("grantservers"), "User_Grant", request);
        }
    }

    /**
     * Whether a supplier's grant reminder must open before its page: one of its business information rows asks
     * the user for a grant ("authroziedcontent_tag") that the current user has not given (er_trip_usergrant).
     */
    public static boolean judgeIsOpenPage(DynamicObjectCollection servers) {
        for (DynamicObject server : servers) {
            String tag = server.getString("authroziedcontent_tag");
            if (StringUtils.isBlank(tag) || "0".equals(tag) || "false".equalsIgnoreCase(tag)) {
                continue;
            }
            if (!QueryServiceHelper.exists("er_trip_usergrant", new QFilter[]{
                    new QFilter("grantuser", "=", RequestContext.get().getCurrUserId()),
                    new QFilter("grantservers", "=", server.getString("number")), new QFilter("grant", "=", "1")})) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the grant reminder of a supplier (the PC or the mobile authorization page) for the entry (key) the
     * user tapped; the plugin hears it close (action id: the page's form id). Whether the user then logs in on
     * the supplier's own platform, and whether the page continues to it after the grant, go along.
     */
    public static void openRemindPage(Boolean isPc, kd.bos.form.IFormView view, Boolean isContinue, String server,
                                      kd.bos.form.plugin.AbstractFormPlugin plugin, String loginExternalPlatforms, String key) {
        String formId = Boolean.TRUE.equals(isPc) ? "er_trip_auth" : "er_trip_auth_mob";
        FormShowParameter parameter = Boolean.TRUE.equals(isPc) ? new FormShowParameter() : new kd.bos.form.MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("server", server);
        parameter.setCustomParam("loginExternalPlatforms", loginExternalPlatforms);
        parameter.setCustomParam("controlKey", key);
        parameter.setCustomParam("continue", Boolean.TRUE.equals(isContinue) ? "true" : "false");
        parameter.setCloseCallBack(new kd.bos.form.CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }
}
