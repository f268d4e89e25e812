package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The trip orders (er_allorderbill) booked under trip requests that are not reimbursed yet.
 */
public class TripNotReimbursedOrderUtil {

    private static final String REQ_ENTITY = "er_tripreqbill_inter";

    /**
     * A warning naming, per trip request, the orders booked under it (their "oabillnum" is the request's number)
     * that are not reimbursed yet (neither "isreimburse" nor a "reimbursenum"); blank when there are none. The
     * requests are given as bills or as their primary keys.
     */
    public static String getNotUsedOrderWarningStrByReq(List<Object> reqBills) {
        List<String> billNos = new ArrayList<>();
        List<Object> pks = new ArrayList<>();
        for (Object bill : reqBills) {
            if (bill instanceof DynamicObject && ((DynamicObject) bill).containsProperty("billno")) {
                billNos.add(((DynamicObject) bill).getString("billno"));
            } else if (ErCommonUtils.getPk(bill) != null) {
                pks.add(ErCommonUtils.getPk(bill));
            }
        }
        if (!pks.isEmpty()) {
            for (DynamicObject req : QueryServiceHelper.query(REQ_ENTITY, "billno", new QFilter("id", "in", pks).toArray())) {
                billNos.add(req.getString("billno"));
            }
        }
        if (billNos.isEmpty()) {
            return "";
        }
        DynamicObjectCollection orders = QueryServiceHelper.query("er_allorderbill",
                "oabillnum, ordernum, isreimburse, reimbursenum", new QFilter("oabillnum", "in", billNos).toArray(),
                "ordernum");
        Map<String, List<String>> notReimbursed = new LinkedHashMap<>();
        for (DynamicObject order : orders) {
            if (!order.getBoolean("isreimburse") && StringUtils.isBlank(order.getString("reimbursenum"))) {
                notReimbursed.computeIfAbsent(order.getString("oabillnum"), k -> new ArrayList<>()).add(order.getString("ordernum"));
            }
        }
        StringBuilder warning = new StringBuilder();
        for (Map.Entry<String, List<String>> e : notReimbursed.entrySet()) {
            warning.append(String.format(ResManager.loadKDString("出差申请单%1$s存在未报销的商旅订单：%2$s。",
                    "TripNotReimbursedOrderUtil_0", "fi-er-business"), e.getKey(), String.join(", ", e.getValue())));
        }
        return warning.toString();
    }

    /** The order entities: flights, trains, hotels, cars and meals. */
    private static final String[] ORDER_ENTITIES = {"er_planebill", "er_trainbill", "er_hotelbill", "er_vehiclebill", "er_mealbill"};

    /** The fields naming an order's traveller, by order entity. */
    private static final String[] TRAVELLER_FIELDS = {"travelername", "passegername", "bookedname"};

    /**
     * The orders not reimbursed yet (neither "isreimburse" nor a "reimbursenum") that a reimbursement may take up:
     * those booked under one of the given trip requests (their "oabillnum" is the request's number) and those of
     * the applier, the creator or one of the trip users (the order's "applier"); orders already on the bill
     * (existOrderNums) are left out, and so are orders of another company when a company is given (0 for any).
     * A search text keeps the orders whose number or traveller contains it.
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByUp(Long applier, Object[] tripUsers, Object[] existOrderNums,
                                                                   Object[] reqBillIds, Long companyId, String searchValue,
                                                                   Long creator) {
        Set<String> exist = new HashSet<>();
        for (Object num : existOrderNums == null ? new Object[0] : existOrderNums) {
            exist.add(String.valueOf(num));
        }
        Set<Long> users = new HashSet<>();
        if (applier != null) {
            users.add(applier);
        }
        if (creator != null) {
            users.add(creator);
        }
        for (Object user : tripUsers == null ? new Object[0] : tripUsers) {
            if (ErCommonUtils.getPk(user) != null) {
                users.add(ErCommonUtils.getPk(user));
            }
        }
        Set<String> reqBillNos = new HashSet<>();
        if (reqBillIds != null && reqBillIds.length > 0) {
            List<Object> ids = Arrays.asList(reqBillIds);
            for (String reqEntity : new String[]{"er_tripreqbill", REQ_ENTITY}) {
                for (DynamicObject req : QueryServiceHelper.query(reqEntity, "billno", new QFilter("id", "in", ids).toArray())) {
                    reqBillNos.add(req.getString("billno"));
                }
            }
        }
        List<DynamicObject> orders = new ArrayList<>();
        for (String entity : ORDER_ENTITIES) {
            for (DynamicObject order : BusinessDataServiceHelper.load(entity, null, null)) {
                if (order.getBoolean("isreimburse") || StringUtils.isNotBlank(order.getString("reimbursenum"))
                        || exist.contains(order.getString("ordernum"))) {
                    continue;
                }
                if (companyId != null && companyId != 0L && order.containsProperty("company")
                        && !companyId.equals(ErCommonUtils.getPk(order.get("company")))) {
                    continue;
                }
                boolean ofRequest = reqBillNos.contains(order.getString("oabillnum"));
                Long owner = order.containsProperty("applier") ? ErCommonUtils.getPk(order.get("applier")) : null;
                if (!ofRequest && (owner == null || !users.contains(owner))) {
                    continue;
                }
                if (StringUtils.isNotBlank(searchValue) && !matches(order, searchValue.trim())) {
                    continue;
                }
                orders.add(order);
            }
        }
        return orders;
    }

    private static boolean matches(DynamicObject order, String text) {
        if (StringUtils.contains(order.getString("ordernum"), text)) {
            return true;
        }
        for (String field : TRAVELLER_FIELDS) {
            if (order.containsProperty(field) && StringUtils.contains(order.getString(field), text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether an order can be reimbursed: the supplier has priced it (its total is not the initial placeholder). */
    public static boolean checkAvailableOrder(DynamicObject order) {
        BigDecimal total = order.getBigDecimal("totalamount");
        return total != null && total.compareTo(ConvertUtil.getOrderAmountInit()) != 0;
    }

    /**
     * Fetches again, from every enabled supplier that keeps orders (Ctrip, the one-travel platform), the orders
     * booked under the given trip requests, and stores them: an order already stored under its number (in the
     * order entity the supplier names, flights by default) gets the sent values, any other is added.
     */
    @SuppressWarnings("unchecked")
    public static void updateOrderBillByReq(List<String> reqBillNos) {
        DynamicObjectCollection servers = QueryServiceHelper.query("er_biz_info", "number",
                new QFilter[]{new QFilter("number", "in", Arrays.asList("CHAILVYIHAO", "XIECHENG")),
                        new QFilter("enable", "=", "1")});
        for (DynamicObject server : servers) {
            for (String billNo : reqBillNos) {
                Map<String, Object> request = new LinkedHashMap<>();
                request.put("oabillnum", billNo);
                Object answer = host.SupplierServer.call(server.getString("number"), "Order_QueryByApply", request);
                if (!(answer instanceof List)) {
                    continue;
                }
                for (Object sent : (List<Object>) answer) {
                    if (sent instanceof Map) {
                        saveOrder(billNo, (Map<String, Object>) sent);
                    }
                }
            }
        }
    }

    private static void saveOrder(String reqBillNo, Map<String, Object> sent) {
        Object formId = sent.get("formid");
        String entity = formId == null ? "er_planebill" : formId.toString();
        Object orderNum = sent.get("ordernum");
        if (orderNum == null) {
            return;
        }
        DynamicObject order = BusinessDataServiceHelper.loadSingle(entity, null,
                new QFilter[]{new QFilter("ordernum", "=", orderNum.toString())});
        if (order == null) {
            order = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        for (Map.Entry<String, Object> e : sent.entrySet()) {
            if (!"formid".equals(e.getKey()) && !"id".equals(e.getKey())) {
                order.set(e.getKey(), e.getValue());
            }
        }
        order.set("oabillnum", reqBillNo);
        SaveServiceHelper.save(new DynamicObject[]{order});
    }

    /**
     * The orders booked under the given trip requests (their "oabillnum" is one of the requests' numbers) that are
     * not reimbursed yet (neither "isreimburse" nor a "reimbursenum"), of the company when one is given (0 for
     * any), over all order entities.
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByReq(List<Long> reqBillIds, List<String> reqBillNos, Long companyId) {
        Set<String> billNos = new HashSet<>();
        for (String billNo : reqBillNos == null ? new ArrayList<String>() : reqBillNos) {
            if (StringUtils.isNotBlank(billNo)) {
                billNos.add(billNo);
            }
        }
        List<DynamicObject> orders = new ArrayList<>();
        if (billNos.isEmpty()) {
            return orders;
        }
        for (String entity : ORDER_ENTITIES) {
            for (DynamicObject order : BusinessDataServiceHelper.load(entity, null,
                    new QFilter("oabillnum", "in", new ArrayList<>(billNos)).toArray())) {
                if (order.getBoolean("isreimburse") || StringUtils.isNotBlank(order.getString("reimbursenum"))) {
                    continue;
                }
                if (companyId != null && companyId != 0L && order.containsProperty("company")
                        && order.get("company") != null && !companyId.equals(ErCommonUtils.getPk(order.get("company")))) {
                    continue;
                }
                orders.add(order);
            }
        }
        return orders;
    }
    /**
     * The orders a card-grid reimbursement of the given trip requests takes up: those booked under the requests and
     * not reimbursed yet (as queryNotReimbursedOrdersByReq gives them) that the supplier has priced
     * (checkAvailableOrder), each once. An order's trip ("tripid", the id of the request's trip row it was booked
     * for) reads as blank when it names none, as a text field does.
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByCardGrid(List<Long> reqBillIds, List<String> reqBillNos,
                                                                         Long companyId) {
        List<DynamicObject> orders = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (DynamicObject order : queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos, companyId)) {
            if (!checkAvailableOrder(order)
                    || !seen.add(order.getDataEntityType().getName() + "/" + order.getString("ordernum"))) {
                continue;
            }
            if (order.getString("tripid") == null) {
                order.set("tripid", "");
            }
            orders.add(order);
        }
        return orders;
    }
}
