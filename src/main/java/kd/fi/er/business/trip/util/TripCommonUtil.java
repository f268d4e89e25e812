package kd.fi.er.business.trip.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.SupplierServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Common helpers of the trip (travel booking) integration.
 */
public class TripCommonUtil {

    /**
     * Calls a supplier interface through its field mapping. The params' plain values make the request body (a
     * dotted key such as "biz_content.identity" is a path into it; views and entities stay out of it). The
     * answer is put back into params as "data" and returned as one result map {success, data} in a list.
     */
    public static Object invoke(String server, String entityId, Object extParam, String mappingNumber,
                                Map<String, Object> params) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object value = e.getValue();
            if (value instanceof IFormView || value instanceof DynamicObject || "data".equals(e.getKey())) {
                continue;
            }
            putPath(body, e.getKey(), value);
        }
        Object response = SupplierServer.call(server, mappingNumber, body);
        params.put("data", response);
        Map<String, Object> result = new HashMap<>();
        result.put("success", response != null);
        result.put("data", response);
        List<Map<String, Object>> results = new ArrayList<>();
        results.add(result);
        return results;
    }

    @SuppressWarnings("unchecked")
    private static void putPath(Map<String, Object> body, String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            body.put(path, value);
            return;
        }
        Object child = body.get(path.substring(0, dot));
        if (!(child instanceof Map)) {
            child = new LinkedHashMap<String, Object>();
            body.put(path.substring(0, dot), child);
        }
        putPath((Map<String, Object>) child, path.substring(dot + 1), value);
    }

    /** Whether the supplier's business information (er_biz_info, by number) is enabled. */
    public static Boolean isEnbleServer(String server) {
        return QueryServiceHelper.exists("er_biz_info",
                new QFilter[]{new QFilter("number", "=", server), new QFilter("enable", "=", "1")});
    }

    /** Whether any travel supplier's business information is enabled. */
    public static Boolean getEnbleServer() {
        return QueryServiceHelper.exists("er_biz_info", new QFilter[]{new QFilter("enable", "=", "1")});
    }

    /** A date written "yyyy-MM-dd HH:mm:ss" (or just "yyyy-MM-dd"); null when blank or not a date. */
    public static Date convertToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        try {
            return new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A date written "yyyy-MM-dd HH:mm:ss"; empty for none. */
    public static String DateToStr(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Whether trips can be booked from trip requests, on the PC or on the phone: some travel supplier's business
     * information is enabled (every enabled supplier serves both).
     */
    public static Boolean reqBookIsEnableServer(Boolean isPc) {
        return getEnbleServer();
    }

    /**
     * Sends a request bill to a supplier and logs the outcome (er_trip_log: supplier, bill, function, status "A"
     * when the supplier answers success, else "B", with its message) under the current trace id.
     */
    @SuppressWarnings("unchecked")
    public static void pushToServer(String server, String api, Map<String, Object> request, String billNo, String function) {
        Object answer = SupplierServer.call(server, api, request);
        Map<String, Object> reply = answer instanceof Map ? (Map<String, Object>) answer : null;
        boolean success = reply != null && Boolean.TRUE.equals(reply.get("success"));
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_trip_log");
        log.set("server", server);
        log.set("billno", billNo);
        log.set("function", function);
        log.set("traceid", RequestContext.get().getTraceId());
        log.set("status", success ? "A" : "B");
        log.set("message", reply == null || reply.get("message") == null ? "" : reply.get("message").toString());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** Pushes a trip request to a supplier ("type" "1" a manual push) and logs it (function "出差申请单"). */
    public static void reqPush(String billNo, String billId, String server, String type) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("billno", billNo);
        request.put("billid", billId);
        request.put("type", type);
        pushToServer(server, "Apply_Push", request, billNo,
                ResManager.loadKDString("出差申请单", "ErAccountChangeBillPlugin_04", "fi-er-formplugin"));
    }

    /**
     * Whether a supplier takes bills of this kind: its business information lists the bill forms it receives
     * ("syncbilltypes", comma separated; empty for all) and, when it names one, the only company it serves
     * ("synccompany").
     */
    public static boolean checkIsNeedBill(String server, Map<String, Long> orgIdAndCompanyId, String billFormId) {
        DynamicObject info = QueryServiceHelper.queryOne("er_biz_info", "syncbilltypes,synccompany",
                new QFilter[]{new QFilter("number", "=", server)});
        if (info == null) {
            return false;
        }
        String types = info.getString("syncbilltypes");
        if (types != null && !types.trim().isEmpty()
                && !java.util.Arrays.asList(types.replace(" ", "").split(",")).contains(billFormId)) {
            return false;
        }
        long company = info.getLong("synccompany");
        Long billCompany = orgIdAndCompanyId.get("companyId");
        return company == 0L || (billCompany != null && billCompany == company);
    }

    /** Whether any supplier passing the filters exists (a toolbar button shows only then). */
    public static Boolean reqBtnIsVisible(QFilter[] filters) {
        return QueryServiceHelper.exists("er_biz_info", filters);
    }

    /**
     * For each enabled supplier, whether the current organization may book with it: a supplier on trial
     * ("istrial") only for its trial organization ("trialorg"), the others always.
     */
    public static Set<Boolean> getTrialTripBusniessOrgSet() {
        Set<Boolean> result = new HashSet<>();
        long orgId = RequestContext.get().getOrgId();
        for (DynamicObject info : QueryServiceHelper.query("er_biz_info", "istrial,trialorg",
                new QFilter[]{new QFilter("enable", "=", "1")})) {
            result.add(!info.getBoolean("istrial") || info.getLong("trialorg") == orgId);
        }
        return result;
    }

    /** The trip page's parameters for a trip request (er_tripreqbill); null when it has no trip. */
    public static Map<String, Object> getBusinessSectionInfo(Long billId) {
        return sectionInfo("er_tripreqbill", billId);
    }

    /** The trip page's parameters for an international-layout trip request (er_tripreqbill_inter). */
    public static Map<String, Object> getNewBusinessSectionInfo(Long billId) {
        return sectionInfo("er_tripreqbill_inter", billId);
    }

    /**
     * A request's number ("applyBillNumber") and its trips ("trips": from, to, start and end date of each trip
     * entry); null when the bill is missing or has no trip.
     */
    private static Map<String, Object> sectionInfo(String entity, Long billId) {
        DynamicObject bill = billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, entity);
        if (bill == null || !bill.containsProperty("tripentry")) {
            return null;
        }
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        if (trips == null || trips.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> sections = new ArrayList<>();
        for (DynamicObject trip : trips) {
            Map<String, Object> section = new LinkedHashMap<>();
            for (String field : new String[]{"from", "to", "startdate", "enddate"}) {
                Object value = trip.containsProperty(field) ? trip.get(field) : null;
                section.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getString("name")
                        : value instanceof Date ? DateToStr((Date) value) : value);
            }
            sections.add(section);
        }
        Map<String, Object> info = new HashMap<>();
        info.put("applyBillNumber", bill.getString("billno"));
        info.put("trips", sections);
        return info;
    }

    /**
     * Opens the supplier's booking page: the form named by "formId" (the external-system page when absent), with
     * the parameters (the view itself left out) as its custom parameters.
     */
    public static void openTripPage(IFormView view, Map<String, Object> paraMap) {
        FormShowParameter parameter = new FormShowParameter();
        Object formId = paraMap.get("formId");
        parameter.setFormId(formId == null ? "er_externalsystem" : formId.toString());
        Map<String, Object> params = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : paraMap.entrySet()) {
            if (!(e.getValue() instanceof IFormView) && !"formId".equals(e.getKey())) {
                params.put(e.getKey(), e.getValue());
            }
        }
        parameter.setCustomParams(params);
        view.showForm(parameter);
    }

    /** The trip page's parameters for a trip request of the given bill entity; null when it has no trip. */
    public static Map<String, Object> getBusinessSectionInfo(String entity, Long billId) {
        return sectionInfo(entity, billId);
    }

    /**
     * Opens the booking page for a trip request with its trips (the section info), the bill's id and the plugin
     * that asks; a request without trips shows an error instead.
     */
    public static void showTripBookView(IFormView view, Long billId, Map<String, Object> sectionInfo, String pluginName) {
        if (sectionInfo == null) {
            view.showErrorNotification(ResManager.loadKDString("出差申请单行程信息错误。", "TripReqBillBookList_7", "fi-er-formplugin"));
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>(sectionInfo);
        params.put("billId", billId);
        params.put("pluginName", pluginName);
        openTripPage(view, params);
    }

    /**
     * Opens a supplier's own page of a kind ("car", a product, ...): the supplier's server gives its address for
     * the current user (api "Login_URL"); nothing opens when it gives none.
     */
    @SuppressWarnings("unchecked")
    public static void openURL(String server, String type, Map<String, Object> paramMap, IFormView view) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("type", type);
        for (Map.Entry<String, Object> e : paramMap.entrySet()) {
            if (!(e.getValue() instanceof IFormView) && !(e.getValue() instanceof DynamicObject)) {
                request.put(e.getKey(), e.getValue());
            }
        }
        Object answer = SupplierServer.call(server, "Login_URL", request);
        Object url = answer instanceof Map ? ((Map<String, Object>) answer).get("url") : answer;
        if (url == null) {
            return;
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("server", server);
        page.put("url", url.toString());
        openTripPage(view, page);
    }

    /**
     * Opens the login of a supplier whose users sign in with their own account (field mapping): a modal dialog
     * asking for it, for the supplier and the entry (key) the user came from.
     */
    public static void openFieldMappingLogin(IFormView view, String key, String server) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_fieldmapping_login");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("key", key);
        parameter.setCustomParam("server", server);
        view.showForm(parameter);
    }

    /**
     * Opens a trip order for viewing: the order of the given number in its order form (flights when the form is
     * not known); nothing opens when it is not stored.
     */
    public static void openOrderBill(String orderNum, String orderFormId, IFormView view) {
        String formId = orderFormId == null || orderFormId.trim().isEmpty() ? "er_planebill" : orderFormId;
        DynamicObject order = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{new QFilter("ordernum", "=", orderNum)});
        if (order == null) {
            return;
        }
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(order.get("id"));
        parameter.setStatus(kd.bos.bill.OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** The first day of the date's month, written "yyyy-MM-dd". */
    public static String getMonthFirstDay(Date date) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
        return DateToShortStr(cal.getTime());
    }

    /** The last day of the date's month, written "yyyy-MM-dd". */
    public static String getMonthLastDay(Date date) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        cal.set(java.util.Calendar.DAY_OF_MONTH, cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
        return DateToShortStr(cal.getTime());
    }

    /** A date written in the given pattern; null when blank or not a date. */
    public static Date strToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** A date written "yyyy-MM-dd"; empty for none. */
    public static String DateToShortStr(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Whether a supplier's function is served by a service plugin of its own: the supplier's business information
     * (er_biz_info) lists the functions its plugin takes ("pluginfunctions", comma separated).
     */
    public static boolean existsTripServicePlugin(String server, String function) {
        DynamicObject info = QueryServiceHelper.queryOne("er_biz_info", "pluginfunctions",
                new QFilter[]{new QFilter("number", "=", server)});
        String functions = info == null ? null : info.getString("pluginfunctions");
        return functions != null && java.util.Arrays.asList(functions.replace(" ", "").split(",")).contains(function);
    }

    /** The travel supplier behind an entry of the booking pages, by the entry key's prefix; null for none. */
    private static String supplierOfKey(String key) {
        if (key == null) {
            return null;
        }
        String[][] prefixes = {{"bee", "ZHONGXING"}, {"flex_bee", "ZHONGXING"}, {"corp", "XIECHENG"}, {"travelnoone", "CHAILVYIHAO"},
                {"didi", "DIDI"}, {"flexpanelapdidi", "DIDI"}, {"flex_didi", "DIDI"}, {"gaode", "GAODE"}, {"dtg", "TONGCHENG"},
                {"ali", "ALI"}, {"qicheng", "QICHENG"}, {"meiya", "MEIYA"}, {"mt", "MEITUAN_NEW"}, {"fj", "FANJIA"},
                {"tripbiz", "TRIPBIZ"}};
        for (String[] p : prefixes) {
            if (key.startsWith(p[0] + "_") || key.startsWith(p[0])  && p[0].startsWith("flex")) {
                return p[1];
            }
        }
        return null;
    }

    /**
     * Whether a tap on a booking entry must stop: the entry's supplier has no enabled business information
     * (er_biz_info), which the user is told.
     */
    public static boolean validateBizInfo(String key, IFormView view) {
        String server = supplierOfKey(key);
        if (server == null || isEnbleServer(server)) {
            return false;
        }
        view.showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("该商旅服务未启用，请联系管理员。",
                "TripCommonUtil_0", "fi-er-business"));
        return true;
    }

    /** Hides the panels of the travel suppliers whose business information is not enabled ("panelfor..."). */
    public static void controlBusinessTrealPanleHiding(IFormView view) {
        String[][] panels = {{"panelforxc", "XIECHENG"}, {"panelforzx", "ZHONGXING"}, {"panelforno", "CHAILVYIHAO"},
                {"panelfordidi", "DIDI"}, {"panelformeituan", "MEITUAN_NEW"}, {"panelforgaode", "GAODE"},
                {"panelfordtg", "TONGCHENG"}, {"panelforali", "ALI"}, {"panelforqicheng", "QICHENG"},
                {"panelformeiya", "MEIYA"}, {"panelforfj", "FANJIA"}, {"panelfortripbiz", "TRIPBIZ"}};
        for (String[] panel : panels) {
            if (!isEnbleServer(panel[1])) {
                view.setVisible(Boolean.FALSE, panel[0]);
            }
        }
    }

    /** The trip page's parameters for a daily vehicle request (er_dailyvehiclebill); null when it has no trip rows. */
    public static Map<String, Object> getBusinessSectionInfoByDaily(long billId) {
        return sectionInfo("er_dailyvehiclebill", billId);
    }

    /**
     * Per supplier (by the identifiers given), the services its enabled business information (er_biz_info)
     * offers the current organization: its "enable..." switches (enabledomestic, enablehotel, enablecar, ...)
     * as flags. A supplier on trial ("istrial") counts only for its trial organization ("trialorg"); a supplier
     * not enabled (or on trial elsewhere) offers nothing (no flags).
     */
    public static Map<String, Map<String, Boolean>> getTripBusinessServerTrialOrg(List<String> suppliers) {
        Map<String, Map<String, Boolean>> result = new LinkedHashMap<>();
        for (String supplier : suppliers) {
            result.put(supplier, new LinkedHashMap<>());
        }
        long orgId = kd.bos.context.RequestContext.get().getOrgId();
        for (DynamicObject info : BusinessDataServiceHelper.load("er_biz_info", null, new QFilter[]{
                new QFilter("number", "in", suppliers), new QFilter("enable", "=", "1")})) {
            if (info.getBoolean("istrial") && info.getLong("trialorg") != orgId) {
                continue;
            }
            Map<String, Boolean> flags = new LinkedHashMap<>();
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : info.getDynamicObjectType().getProperties()) {
                if (p.getName().startsWith("enable") && !"enable".equals(p.getName())) {
                    flags.put(p.getName(), info.getBoolean(p.getName()));
                }
            }
            result.put(info.getString("number"), flags);
        }
        return result;
    }

    /** Hides a supplier's panel of tiles when it offers none of its services (no flag on). */
    public static void getServerMapValueSet(IFormView view, Map<String, Boolean> serverMap, String panelKey) {
        if (serverMap == null || !serverMap.containsValue(Boolean.TRUE)) {
            view.setVisible(Boolean.FALSE, panelKey);
        }
    }
}
