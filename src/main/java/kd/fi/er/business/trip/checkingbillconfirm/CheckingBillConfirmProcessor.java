package kd.fi.er.business.trip.checkingbillconfirm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.SupplierServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Sends a travel supplier the monthly checking bills a person confirms, or asks it to invoice ("functionType"
 * CHECK_ONLY_INVOICE), with the invoicing details of each bill, and gathers the supplier's result per bill number.
 * The supplier's server answers {"success": true, "data": [{"billnum", "success", "msg", "serialNo"}]} or
 * {"success": false, "msg": ...}.
 */
public class CheckingBillConfirmProcessor {

    /** Asks the supplier for invoices only. */
    public static final String CHECK_ONLY_INVOICE = "CHECK_ONLY_INVOICE";

    private static final String[] INVOICE_FIELDS = {"billnum", "settlementamount", "companycode", "operationtype",
            "formid", "invoicetitle", "taxpayeridentifynum", "contact", "phone", "email", "address", "telephone",
            "bankaccount", "depositbank", "registeredaddress", "invoiceentityno"};

    private final String server;

    public CheckingBillConfirmProcessor(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    /**
     * One request item per confirmed row ("entryData"): the bill and its invoicing details, the currency by its
     * number. The rows are also kept by bill number as "invoiceMap" (for the operation log). A row without an
     * invoice title or a taxpayer number is not sent: its result is the reason.
     */
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
        Map<String, DynamicObject> invoiceMap = new LinkedHashMap<>();
        DynamicObjectCollection rows = (DynamicObjectCollection) needParamMap.get("entryData");
        for (DynamicObject row : rows == null ? new DynamicObjectCollection() : rows) {
            String billnum = row.getString("billnum");
            invoiceMap.put(billnum, row);
            if (isBlank(row.getString("invoicetitle")) || isBlank(row.getString("taxpayeridentifynum"))) {
                resultMap.put(billnum, ResManager.loadKDString("开票抬头或纳税人识别号为空。", "CheckingBillConfirmProcessor_0", "fi-er-business"));
                continue;
            }
            JSONObject item = new JSONObject(new LinkedHashMap<>());
            for (String field : INVOICE_FIELDS) {
                if (row.containsProperty(field) && row.get(field) != null) {
                    item.put(field, row.get(field));
                }
            }
            DynamicObject currency = row.containsProperty("entrycurrency") ? row.getDynamicObject("entrycurrency") : null;
            if (currency != null) {
                item.put("currency", currency.getString("number"));
            }
            requestArray.add(item);
        }
        needParamMap.put("invoiceMap", invoiceMap);
    }

    /**
     * Sends the items ("Bill_Confirm", or "Invoice_Apply" for an invoice request) and puts each bill's result in
     * the result map: "success", or the supplier's message. Bills an invoice request was taken for are marked as
     * requested, with the supplier's serial number.
     */
    public void process(JSONArray requestArray, Map<String, String> resultMap, List<String> failBillNums) {
        if (requestArray.isEmpty()) {
            return;
        }
        boolean invoiceOnly = CHECK_ONLY_INVOICE.equals(resultMap.get("functionType"));
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("type", resultMap.get("type"));
        request.put("bills", requestArray);
        Object answer = SupplierServer.call(server, invoiceOnly ? "Invoice_Apply" : "Bill_Confirm", request);
        JSONObject reply = answer == null ? null : JSON.parseObject(JSON.toJSONString(answer));
        Map<String, String> serialNos = new LinkedHashMap<>();
        for (int i = 0; i < requestArray.size(); i++) {
            String billnum = requestArray.getJSONObject(i).getString("billnum");
            String result = reply == null ? String.format(ResManager.loadKDString("商旅集成,服务商{%s}未返回结果。",
                    "CheckingBillConfirmProcessor_1", "fi-er-business"), server)
                    : !Boolean.TRUE.equals(reply.getBoolean("success")) ? reply.getString("msg") : null;
            JSONObject billResult = result == null ? find(reply.getJSONArray("data"), billnum) : null;
            if (result == null) {
                result = billResult == null ? ResManager.loadKDString("服务商未返回该账单的结果。", "CheckingBillConfirmProcessor_2", "fi-er-business")
                        : Boolean.TRUE.equals(billResult.getBoolean("success")) ? "success" : billResult.getString("msg");
            }
            resultMap.put(billnum, result);
            if ("success".equals(result)) {
                serialNos.put(billnum, billResult.getString("serialNo"));
            } else {
                failBillNums.add(billnum);
            }
        }
        if (invoiceOnly && !serialNos.isEmpty()) {
            DynamicObject[] bills = BusinessDataServiceHelper.load("er_checkingbill", "billnum,isinvoicerequest,invoicerequestno",
                    new QFilter[]{new QFilter("billnum", "in", serialNos.keySet())});
            for (DynamicObject bill : bills) {
                bill.set("isinvoicerequest", true);
                bill.set("invoicerequestno", serialNos.get(bill.getString("billnum")));
            }
            SaveServiceHelper.save(bills);
        }
    }

    private static JSONObject find(JSONArray results, String billnum) {
        for (int i = 0; results != null && i < results.size(); i++) {
            if (billnum.equals(results.getJSONObject(i).getString("billnum"))) {
                return results.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
