package kd.fi.er.formplugin.trip.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.SupplierServer;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;

/**
 * The invoices of travel checking details (flight and train tickets) as the invoice cloud's invoice pool holds
 * them.
 */
public class InvoiceByTripUtils {

    /**
     * Looks up each detail's ticket (its "ticketnum", else its order number) in the invoice pool (api "PoolQuery",
     * answer {"success": true, "serialNo": ...}). A detail found there is marked recognized with the pool's serial
     * number and saved. Returns the serial numbers, the details found and the details not found.
     */
    public static ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> callInvoiceBool(Set<DynamicObject> details) {
        Set<String> serialNos = new HashSet<>();
        Set<DynamicObject> found = new HashSet<>();
        Set<DynamicObject> missing = new HashSet<>();
        for (DynamicObject detail : details) {
            String ticket = detail.containsProperty("ticketnum") && detail.getString("ticketnum") != null
                    && !detail.getString("ticketnum").isEmpty() ? detail.getString("ticketnum") : detail.getString("ordernum");
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("invoiceNo", ticket);
            Object answer = SupplierServer.call(APIHelper.SERVER, "PoolQuery", request);
            JSONObject reply = answer == null ? null : JSON.parseObject(JSON.toJSONString(answer));
            String serialNo = reply == null ? null : reply.getString("serialNo");
            if (reply != null && Boolean.TRUE.equals(reply.getBoolean("success")) && serialNo != null) {
                serialNos.add(serialNo);
                detail.set("invoiceidentityflag", true);
                detail.set("serialno", serialNo);
                SaveServiceHelper.save(new DynamicObject[]{detail});
                found.add(detail);
            } else {
                missing.add(detail);
            }
        }
        return new ThreeTuple<>(serialNos, found, missing);
    }

    /**
     * Keeps a recognition's outcome: its recognized details go to the details to mark on the bill
     * ("checkingbill") and to the recognized ones of this run.
     */
    public static void dealResult(Map<String, Set<DynamicObject>> waitUpdateEntryMap, Set<DynamicObject> totalIdentifySuccess,
                                  ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple) {
        waitUpdateEntryMap.computeIfAbsent("checkingbill", k -> new HashSet<>()).addAll(resultTuple.item2);
        totalIdentifySuccess.addAll(resultTuple.item2);
    }
}
