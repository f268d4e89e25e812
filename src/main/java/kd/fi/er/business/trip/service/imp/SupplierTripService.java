/*
 * Calls the supplier server named at construction and writes its answers into checking forms.
 * synSettlementsFromTrip sends a period to the server, saves each settlement detail into its
 * kind's checking-detail form, totals the details per checking bill number, and then creates or
 * updates the er_checkingbill records from those totals. syncCheckingImageInfoFromTrip appends the
 * returned invoices to the matching checking bills. Both methods read the reply through answer,
 * which throws on a failed reply, so nothing is saved for a failed call; login only opens a page.
 */
package kd.fi.er.business.trip.service.imp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.SupplierServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * A travel supplier's services, over its server: settlements ("SyncSettlements") and checking-bill invoices
 * ("SyncCheckingInvoice"). A server answers {"success": true, "data": [...]} or {"success": false, "msg": ...}.
 */
public class SupplierTripService implements ITripService {

    /**
     * Sent as the server name in every call, stored on every saved row and bill, and used to limit
     * which checking bills receive invoices.
     */
    private final String server;

    public SupplierTripService(String server) {
        this.server = server;
    }

    /**
     * Each settlement detail the server gives for the period ({order_id, bill_id, business_type, amount,
     * happendate, out_budget_id}) is saved (by order number) in its kind's checking-detail form, under the
     * checking bill "bill_id-operation type"; the checking bills are made or updated with their details' total
     * unless "needCreateCheckingBill" is "0". Confirmed or audited checking bills stay as they are unless the
     * sync setting "confirmed_data_modified" is on.
     */
    @Override
    public void synSettlementsFromTrip(Map<String, Object> params) {
        // The dates are cast directly, so params must carry Date values under these keys.
        Date beginDate = (Date) params.get("beginDate");
        Date endDate = (Date) params.get("endDate");
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("beginDate", TripCommonUtil.DateToShortStr(beginDate));
        request.put("endDate", TripCommonUtil.DateToShortStr(endDate));
        request.put("productType", params.get("productType"));
        request.put("org", params.get("org"));
        JSONArray details = answer(SupplierServer.call(server, "SyncSettlements", request));
        // Keyed by checking bill number in first-seen order; firsts keeps the first detail of each
        // bill for its business type and out_budget_id.
        Map<String, BigDecimal> totals = new LinkedHashMap<>();
        Map<String, JSONObject> firsts = new LinkedHashMap<>();
        for (int i = 0; i < details.size(); i++) {
            JSONObject detail = details.getJSONObject(i);
            TripType type = TripType.getTripType(detail.getString("business_type"));
            // A detail with an unknown business type or no bill_id is neither saved nor counted in
            // any total.
            if (type == null || detail.getString("bill_id") == null) {
                continue;
            }
            // For example, bill_id "B100" with business type "hotel" gives "B100-3"; since the
            // number ends in the operation type, all details under one number share a kind.
            String billNum = detail.getString("bill_id") + "-" + type.getOperationtype();
            // A missing amount counts as zero, both on the row and in the bill's total.
            BigDecimal amount = detail.getBigDecimal("amount") == null ? BigDecimal.ZERO : detail.getBigDecimal("amount");
            // Each row is saved at once, so a later detail with the same order number in the same
            // form finds this row and overwrites it.
            DynamicObject row = loadOrNew(type.getChecking(), "ordernum", detail.getString("order_id"));
            row.set("ordernum", detail.getString("order_id"));
            row.set("checkingbillnum", billNum);
            row.set("server", server);
            row.set("operationtype", type.getOperationtype());
            row.set("settlementamount", amount);
            row.set("happenddate", TripCommonUtil.convertToDate(detail.getString("happendate")));
            SaveServiceHelper.save(new DynamicObject[]{row});
            // Amounts of 120 and 80 under "B100-1" give a bill total of 200.
            totals.merge(billNum, amount, BigDecimal::add);
            firsts.putIfAbsent(billNum, detail);
        }
        // String.valueOf lets both "0" and the number 0 skip bill creation; a missing value reads
        // "null" and the bills are still made.
        if ("0".equals(String.valueOf(params.get("needCreateCheckingBill")))) {
            return;
        }
        boolean modifyConfirmed = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
        for (Map.Entry<String, BigDecimal> total : totals.entrySet()) {
            DynamicObject bill = loadOrNew("er_checkingbill", "billnum", total.getKey());
            String status = bill.getString("billstatusname");
            // The detail rows above are already saved even when their bill is skipped here.
            if (!modifyConfirmed && ("2".equals(status) || "3".equals(status))) {
                continue;
            }
            JSONObject first = firsts.get(total.getKey());
            // Not null, since only details with a known kind reached firsts.
            TripType type = TripType.getTripType(first.getString("business_type"));
            bill.set("billnum", total.getKey());
            bill.set("billno", total.getKey());
            bill.set("server", server);
            bill.set("operationtype", type.getOperationtype());
            bill.set("formid", type.getChecking());
            bill.set("settlementamount", total.getValue());
            // Without out_budget_id, an existing bill keeps its earlier settlement org.
            if (first.getLong("out_budget_id") != null) {
                bill.set("settlemain", BusinessDataServiceHelper.loadSingleFromCache(first.getLong("out_budget_id"), "bos_org"));
            }
            // The period widens to whole months: the first day of beginDate's month to the last
            // day of endDate's month.
            bill.set("periodstartdate", TripCommonUtil.strToDate(TripCommonUtil.getMonthFirstDay(beginDate), "yyyy-MM-dd"));
            bill.set("periodenddate", TripCommonUtil.strToDate(TripCommonUtil.getMonthLastDay(endDate), "yyyy-MM-dd"));
            // Only new bills, which have no status, start at "1"; an existing status is kept.
            if (status == null || status.isEmpty()) {
                bill.set("billstatusname", "1");
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /**
     * The server gives the invoices of the checking bills asked for ({billnum, invoiceno, invoicecode, amount,
     * imageurl}); each is added to its checking bill's invoices (a bill's number matched with or without its
     * "-operation type" end), once per invoice number.
     */
    @Override
    public void syncCheckingImageInfoFromTrip(Map<String, Object> params) {
        Map<String, Object> request = new LinkedHashMap<>();
        // Only these three keys are forwarded, and only when they are set.
        for (String key : new String[]{"all", "plane", "train"}) {
            if (params.get(key) != null) {
                request.put(key, params.get(key));
            }
        }
        JSONArray invoices = answer(SupplierServer.call(server, "SyncCheckingInvoice", request));
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String billNum = invoice.getString("billnum");
            // The prefix match lets a bare supplier number such as "B100" reach each of its
            // per-kind bills, such as "B100-1" and "B100-3".
            QFilter filter = new QFilter("billnum", "=", billNum).or(QFilter.like("billnum", billNum + "-%"));
            for (DynamicObject bill : BusinessDataServiceHelper.load("er_checkingbill", "billnum,invoiceentry",
                    new QFilter[]{filter, new QFilter("server", "=", server)})) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("invoiceentry");
                // An invoice number already on the bill is skipped, so running the sync again adds
                // no duplicates.
                boolean known = entry.stream().anyMatch(r -> invoice.getString("invoiceno").equals(r.getString("invoiceno")));
                if (known) {
                    continue;
                }
                DynamicObject row = entry.addNew();
                row.set("invoiceno", invoice.getString("invoiceno"));
                row.set("invoicecode", invoice.getString("invoicecode"));
                row.set("invoiceamount", invoice.getBigDecimal("amount"));
                row.set("imageurl", invoice.getString("imageurl"));
                // Saved after each added row, so a bill that receives several invoices is saved
                // once per invoice.
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
    }

    /** The data of a successful answer; a failed or missing answer stops the sync with the server's message. */
    private JSONArray answer(Object answer) {
        // Serialising and parsing again turns a map or bean reply into a JSONObject.
        JSONObject reply = answer == null ? null : JSON.parseObject(JSON.toJSONString(answer));
        // The reply counts as successful only when "success" is exactly true; a missing flag
        // counts as a failure.
        if (reply == null || !Boolean.TRUE.equals(reply.getBoolean("success"))) {
            String msg = reply == null ? null : reply.getString("msg");
            throw new KDBizException(msg != null ? msg : String.format(ResManager.loadKDString(
                    "商旅集成,服务商{%s}未返回数据。", "SupplierTripService_0", "fi-er-business"), server));
        }
        JSONArray data = reply.getJSONArray("data");
        // A reply without data gives an empty array, so callers loop zero times.
        return data == null ? new JSONArray() : data;
    }

    private static DynamicObject loadOrNew(String entity, String field, String value) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, field, new QFilter[]{new QFilter(field, "=", value)});
        // load fetches only the lookup field, so the first match is reloaded in full by its
        // primary key before its fields are set and saved.
        return found.length > 0 ? BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entity)
                : BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** Opens the supplier's page of the business type for the user (see TripCommonUtil.openURL). */
    @Override
    public void login(Map<String, Object> params) {
        Object view = params.get("view");
        // Without a form view in params, the call does nothing.
        if (view instanceof kd.bos.form.IFormView) {
            TripCommonUtil.openURL(server, String.valueOf(params.get("businessType")), params, (kd.bos.form.IFormView) view);
        }
    }
}
