package kd.fi.er.business.servicehelper;

import kd.bos.context.RequestContext;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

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
    /**
     * The exchange rate from one currency to another on a date, from the exchange-rate table the expense app's
     * parameter "exratetable" names for the cost company (else the company): "exchangeRate" and "quoteType"
     * ("0" direct, "1" indirect). Equal currencies give rate 1; no table or no rate valid on the date gives an
     * empty map. The scene tells nothing about the rate and is accepted as callers give it.
     */
    public static Map<String, Object> getExchangeRateFromSysParams(Long companyId, Object costCompany, Long sourceCurrencyId,
                                                                   Long targetCurrencyId, IDataModel model, Object bizDate, int scene) {
        return getExchangeRateFromSysParams(companyId, costCompany, sourceCurrencyId, targetCurrencyId, bizDate);
    }

    public static Map<String, Object> getExchangeRateFromSysParams(Long companyId, Object costCompany, Long sourceCurrencyId,
                                                                   Long targetCurrencyId, Object bizDate) {
        Map<String, Object> rate = new HashMap<>();
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            rate.put("exchangeRate", BigDecimal.ONE);
            rate.put("quoteType", "0");
            return rate;
        }
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        Object table = costCompanyId == null || costCompanyId == 0L ? null
                : SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("er", costCompanyId), "exratetable");
        if (table == null) {
            table = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("er", companyId), "exratetable");
        }
        if (table == null) {
            return rate;
        }
        Date date = bizDate instanceof Date ? (Date) bizDate : new Date();
        QFilter filter = new QFilter("exctable", "=", ErCommonUtils.getPk(table))
                .and(new QFilter("orgcur", "=", sourceCurrencyId))
                .and(new QFilter("cur", "=", targetCurrencyId))
                .and(new QFilter("effectdate", "<=", date));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate_tree", "excval, quotetype, expirydate",
                filter.toArray(), "effectdate desc");
        for (DynamicObject row : rows) {
            Date expiry = row.getDate("expirydate");
            if (expiry == null || !expiry.before(date)) {
                rate.put("exchangeRate", row.getBigDecimal("excval"));
                rate.put("quoteType", row.getString("quotetype") == null ? "0" : row.getString("quotetype"));
                break;
            }
        }
        return rate;
    }

    /**
     * The id of the company the user works for: the company of the department of the user's main
     * job; null when the user has no main job or its department belongs to no company.
     */
    public static Long getCompanyIdByUserId(Long userId) {
        Object dept = getUserMap(userId).get("org");
        if (!(dept instanceof DynamicObject)) {
            return null;
        }
        return CoreBaseBillServiceHelper.initCompanyByDept((Long) ((DynamicObject) dept).getPkValue());
    }

    /** The id of the user working now. */
    public static Long getCurrentUserID() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * Whether an app shows global data (every employee's own records rather than an organization's):
     * the apps the system parameter "fullapps" lists, separated by commas.
     */
    public static boolean isFullApp(String appId) {
        Object apps = SystemParamServiceHelper.getSystemParameter("fullapps");
        if (appId == null || apps == null) {
            return false;
        }
        for (String app : apps.toString().split(",")) {
            if (app.trim().equalsIgnoreCase(appId.trim())) {
                return true;
            }
        }
        return false;
    }

    /** The entities of an array as a list that may be changed (null gives an empty list). */
    public static java.util.List<DynamicObject> transferArrayToList(DynamicObject[] objs) {
        java.util.List<DynamicObject> list = new java.util.ArrayList<>();
        if (objs != null) {
            java.util.Collections.addAll(list, objs);
        }
        return list;
    }

    /**
     * The trip orders booked for a user (an order entity such as er_allorderbill, its "applier"): form, OA
     * bill number, total amount and whether it is reimbursed.
     */
    public static DynamicObjectCollection getTripOrderObj(Long userId, String orderEntity) {
        return QueryServiceHelper.query(orderEntity, "id, orderformid, ordernum, oabillnum, totalamount, isreimburse",
                new QFilter("applier", "=", userId).toArray(), "ordernum");
    }

    /** The trip orders (er_allorderbill) booked under the given OA bill numbers that are, or are not, reimbursed. */
    public static DynamicObject[] getTripOrderByNumber(java.util.Set<String> oaBillNums, boolean isReimburse) {
        QFilter filter = new QFilter("oabillnum", "in", new java.util.ArrayList<>(oaBillNums));
        filter.and(new QFilter("isreimburse", "=", isReimburse));
        return BusinessDataServiceHelper.load("er_allorderbill", "id, orderformid, ordernum, oabillnum, totalamount",
                filter.toArray(), "ordernum");
    }

    /** A user's personal trip settings (er_trippersonalsetting rows of the user); empty when there are none. */
    public static DynamicObject[] getTripPersonalSetting(Long userId) {
        return BusinessDataServiceHelper.load("er_trippersonalsetting", "ismultireimburser",
                new QFilter("user", "=", userId).toArray());
    }

    /**
     * The calendar days a trip spans, both the first and the last day counted (a trip on one day is 1 day); 0 when
     * either date is missing or the end lies before the start.
     */
    public static Long calcDays(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return 0L;
        }
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        long days = java.time.temporal.ChronoUnit.DAYS.between(startDate.toInstant().atZone(zone).toLocalDate(),
                endDate.toInstant().atZone(zone).toLocalDate());
        return days < 0 ? 0L : days + 1;
    }

    private static boolean companyFlag(kd.bos.entity.datamodel.IDataModel model, String key) {
        Long companyId = model.getProperty("company") == null ? null
                : kd.fi.er.business.utils.ErCommonUtils.getPk(model.getValue("company"));
        Object value = kd.bos.servicehelper.parameter.SystemParamServiceHelper.loadAppParameterFromCache(
                new kd.bos.entity.param.AppParam("er", companyId), key);
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * Whether trips may have several destinations is the company's setting ("ismulwayto"): the bill's flag takes
     * it, and the trip rows show the destinations list ("mulwayto") or the single destination ("to").
     */
    public static void setMulWayToVisible(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view) {
        boolean mulWayTo = companyFlag(model, "ismulwayto");
        if (model.getProperty("ismulwayto") != null) {
            model.beginInit();
            model.setValue("ismulwayto", mulWayTo);
            model.endInit();
        }
        view.setVisible(mulWayTo, "mulwayto");
        view.setVisible(!mulWayTo, "to");
    }

    /**
     * Whether a bill may name travellers besides the applier is the company's setting ("ismultravelers"): the
     * bill's flag takes it, and the switch for extra travellers ("istravelers") shows only then.
     */
    public static void setIsMulTravelers(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view) {
        boolean mulTravelers = companyFlag(model, "ismultravelers");
        if (model.getProperty("ismultravelers") != null) {
            model.beginInit();
            model.setValue("ismultravelers", mulTravelers);
            model.endInit();
        }
        view.setVisible(mulTravelers, "istravelers");
    }

    /** Payee rows of an opened bill that lack the payee's name take the payer's name. */
    public static void setPayerNameInEditStatus(kd.bos.entity.datamodel.IDataModel model) {
        if (model.getProperty("payername") == null || model.getProperty("payer") == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            Object payer = model.getValue("payer", i);
            Object name = model.getValue("payername", i);
            if (payer instanceof DynamicObject && (name == null || name.toString().isEmpty())) {
                model.setValue("payername", ((DynamicObject) payer).getString("name"), i);
            }
        }
    }

    /**
     * How the bill's company shows who bears the cost ("expenseassumeshowtypes"): "1" the header's cost
     * department and company, "2" each trip row's own, "3" the header's, the company following the department.
     */
    public static String getBillCostOrgShowType(kd.bos.form.IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        Long companyId = model.getProperty("company") == null ? null
                : kd.fi.er.business.utils.ErCommonUtils.getPk(model.getValue("company"));
        Object value = kd.bos.servicehelper.parameter.SystemParamServiceHelper.loadAppParameterFromCache(
                new kd.bos.entity.param.AppParam("er", companyId), "expenseassumeshowtypes");
        return value == null || value.toString().trim().isEmpty() ? "1" : value.toString().trim();
    }

    /** The exchange rate for a bill's company and cost company (see above); the model is accepted as callers give it. */
    public static Map<String, Object> getExchangeRateFromSysParams(DynamicObject company, DynamicObject costCompany,
                                                                   Long sourceCurrencyId, Long targetCurrencyId,
                                                                   IDataModel model) {
        return getExchangeRateFromSysParams(ErCommonUtils.getPk(company), costCompany, sourceCurrencyId, targetCurrencyId,
                model == null || model.getProperty("bizdate") == null ? null : model.getValue("bizdate"));
    }

    /** The same on a date; the model or row and the scene are accepted as callers give them. */
    public static Map<String, Object> getExchangeRateFromSysParams(DynamicObject company, DynamicObject costCompany,
                                                                   Long sourceCurrencyId, Long targetCurrencyId,
                                                                   Object modelOrRow, Object bizDate, int scene) {
        return getExchangeRateFromSysParams(ErCommonUtils.getPk(company), costCompany, sourceCurrencyId, targetCurrencyId,
                bizDate);
    }

    /**
     * Whether a user is on the enabled business white list (er_businesswhitelist, "enble") for a kind of
     * service ("type"; "1" booking trips before the request is approved); a row without a type holds for every
     * kind.
     */
    public static Boolean noApprovaWhiteList(Long userId, String type) {
        for (DynamicObject row : QueryServiceHelper.query("er_businesswhitelist", "id, type",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("enble", "=", Boolean.TRUE)})) {
            String rowType = row.getString("type");
            if (rowType == null || rowType.isEmpty() || rowType.equals(type)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /** Whether the form was opened from the shared service center (its custom parameter "isSSC" is true). */
    public static boolean isSSC(kd.bos.form.IFormView view) {
        return "true".equalsIgnoreCase(String.valueOf(view.getFormShowParameter().getCustomParam("isSSC")));
    }

    /** Whether the form was opened in an approval scene (it carries a custom parameter "scene"). */
    public static boolean isSCENE(kd.bos.form.IFormView view) {
        Object scene = view.getFormShowParameter().getCustomParam("scene");
        return scene != null && !scene.toString().trim().isEmpty();
    }

    /**
     * Pushes a daily vehicle request to a supplier ("type" "1" a manual push) and logs the outcome under the
     * current trace id (er_trip_log, function "用车申请单").
     */
    public static void dailyVehicleBillPush(Long applierId, String billNo, String billId, String server, String type) {
        java.util.Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("applier", applierId);
        request.put("billno", billNo);
        request.put("billid", billId);
        request.put("type", type);
        kd.fi.er.business.trip.util.TripCommonUtil.pushToServer(server, "VehicleApply_Push", request, billNo,
                kd.bos.dataentity.resource.ResManager.loadKDString("用车申请单", "ErHomeAddNewDialogPlugin_6", "fi-er-formplugin"));
    }

    /** The trip order entities: flights, trains, hotels, cars and meals. */
    private static final String[] TRIP_ORDER_ENTITIES = {"er_planebill", "er_trainbill", "er_hotelbill", "er_vehiclebill", "er_mealbill"};

    /** A user's trip orders not reimbursed yet (neither "isreimburse" nor a "reimbursenum"). */
    private static java.util.List<DynamicObject> notReimbursedTripOrders(Long userId) {
        java.util.List<DynamicObject> orders = new java.util.ArrayList<>();
        for (String entity : TRIP_ORDER_ENTITIES) {
            for (DynamicObject order : QueryServiceHelper.query(entity, "isreimburse,reimbursenum,totalamount",
                    new QFilter[]{new QFilter("applier", "=", userId)})) {
                String reimburseNum = order.getString("reimbursenum");
                if (!order.getBoolean("isreimburse") && (reimburseNum == null || reimburseNum.trim().isEmpty())) {
                    orders.add(order);
                }
            }
        }
        return orders;
    }

    /** For the expense home page: how many of the user's trip orders wait for reimbursement ("tripNotReimburseCount"). */
    public static Map<String, Object> getNotReimburseCountUsedByEmPage(Long userId) {
        Map<String, Object> counts = new HashMap<>();
        counts.put("tripNotReimburseCount", notReimbursedTripOrders(userId).size());
        return counts;
    }

    /** The total of the user's trip orders that wait for reimbursement. */
    public static java.math.BigDecimal getTripReimburseOutStandingAmount(Long userId) {
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        for (DynamicObject order : notReimbursedTripOrders(userId)) {
            total = total.add(order.getBigDecimal("totalamount"));
        }
        return total;
    }

    /**
     * The bill entity of a form: the shared service centre's forms of a bill (such as er_tripreimbursebill_ssc) are
     * the bill's own entity (er_tripreimbursebill); any other form is its entity itself.
     */
    public static String getEntityfromSSC(String entityId) {
        return entityId != null && entityId.endsWith("_ssc") ? entityId.substring(0, entityId.length() - "_ssc".length()) : entityId;
    }

    /** An amount as the current user reads it in a currency (see AmountFormatsUtil.formatMoneyByUser). */
    public static String getCurUserAmountFormatValueByCurrency(BigDecimal amount, DynamicObject currency) {
        return kd.fi.er.business.utils.AmountFormatsUtil.formatMoneyByUser(getCurrentUserID(), currency,
                amount == null ? BigDecimal.ZERO : amount);
    }

    /**
     * The invoice tax deduction fields ("offset", "deductibletax", "iteminoutamount", "tripdeductibletax") show
     * only when the bill's cost company may deduct invoice tax.
     */
    public static void getDeductibleTaxShowType(IDataModel model, kd.bos.form.IFormView view) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        Object costCompany = model.getProperty("costcompany") == null ? null : model.getValue("costcompany");
        Long costCompanyId = costCompany == null ? companyId : ErCommonUtils.getPk(costCompany);
        boolean deductible = kd.fi.er.business.utils.InvoiceOffsetUtils.deductibleOfTaxPayer(companyId, costCompanyId);
        view.setVisible(deductible, "offset", "deductibletax", "iteminoutamount", "tripdeductibletax");
    }

    /**
     * Deleting requests from a trip reimbursement ("writeoffapply" rows) deletes the trip rows it drew from them:
     * those whose source trip ("tripentrysourceid") is a trip entry of a deleted request.
     */
    public static void tripReimburseDelWriteOffApply(IDataModel model, kd.bos.form.IFormView view, int[] rowIndexs) {
        java.util.Set<Long> requestIds = new java.util.HashSet<>();
        for (int row : rowIndexs) {
            DynamicObject apply = model.getEntryRowEntity("writeoffapply", row);
            Object source = apply.containsProperty("sourceapplybillid") ? apply.get("sourceapplybillid") : null;
            if (source != null && !source.toString().trim().isEmpty()) {
                requestIds.add(Long.valueOf(source.toString().trim()));
            }
        }
        if (requestIds.isEmpty() || model.getEntryRowCount("tripentry") == 0) {
            return;
        }
        java.util.Set<Long> tripIds = new java.util.HashSet<>();
        for (DynamicObject trip : QueryServiceHelper.query("er_tripreqbill", "tripentry.id",
                new QFilter[]{new QFilter("id", "in", requestIds)})) {
            tripIds.add(trip.getLong("tripentry.id"));
        }
        java.util.List<Integer> rows = new java.util.ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            Object sourceId = model.getValue("tripentrysourceid", i);
            if (sourceId != null && tripIds.contains(Long.valueOf(sourceId.toString()))) {
                rows.add(i);
            }
        }
        if (!rows.isEmpty()) {
            model.deleteEntryRows("tripentry", rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * Each request row ("writeoffapply") counts the trip reimbursements that draw on its request ("relatecount":
     * bills whose request rows name the same "applybillno"), where the rows have that field.
     */
    public static void updateRelateCount(java.util.List<String> billNumbers, DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size() && i < billNumbers.size(); i++) {
            DynamicObject row = rows.get(i);
            String billNo = billNumbers.get(i);
            if (!row.containsProperty("relatecount")) {
                continue;
            }
            int count = billNo == null || billNo.isEmpty() ? 0
                    : QueryServiceHelper.query("er_tripreimbursebill", "id",
                            new QFilter[]{new QFilter("writeoffapply.applybillno", "=", billNo)}).size();
            row.set("relatecount", count);
        }
    }

    /** The users (bos_user, with their departments "entryentity.dpt") of the given ids, by id; none for none. */
    public static Map<Object, DynamicObject> getUsers(java.util.Set<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return new HashMap<>();
        }
        return BusinessDataServiceHelper.loadFromCache(userIds.toArray(), "bos_user");
    }

    /** The exchange rate for a bill's company and cost company as the model gives them (ids or objects); the row and the scene are accepted as callers give them. */
    public static Map<String, Object> getExchangeRateFromSysParams(Object company, Object costCompany,
                                                                   Long sourceCurrencyId, Long targetCurrencyId,
                                                                   DynamicObject row, Object bizDate, int scene) {
        return getExchangeRateFromSysParams(ErCommonUtils.getPk(company), costCompany, sourceCurrencyId, targetCurrencyId,
                bizDate);
    }

    /** The same for a company and cost company given as objects (the most specific form, so such calls stay plain). */
    public static Map<String, Object> getExchangeRateFromSysParams(DynamicObject company, DynamicObject costCompany,
                                                                   Long sourceCurrencyId, Long targetCurrencyId,
                                                                   DynamicObject row, Object bizDate, int scene) {
        return getExchangeRateFromSysParams(ErCommonUtils.getPk(company), costCompany, sourceCurrencyId, targetCurrencyId,
                bizDate);
    }

    /** A user (bos_user) with its departments ("entryentity"); null when unknown. */
    public static DynamicObject getUser(Long userId) {
        return userId == null ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
    }

    /** The form id of the page the view was opened from; null when it has none. */
    public static String getParentViewFormId(kd.bos.form.IFormView view) {
        kd.bos.form.IFormView parent = view == null ? null : view.getParentView();
        return parent == null ? null : parent.getFormShowParameter().getFormId();
    }
}
