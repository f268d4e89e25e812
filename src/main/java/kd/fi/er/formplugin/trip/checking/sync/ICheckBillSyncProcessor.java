package kd.fi.er.formplugin.trip.checking.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;

/**
 * Fetches one travel supplier's monthly checking bills (registered in CheckBillSyncContext by its supplier).
 */
public interface ICheckBillSyncProcessor {

    /** The supplier this processor serves (its business-info number). */
    String getProvider();

    /** Fetches the checking bills the request asks for and tells the dialog's parent the outcome. */
    void syncBill(CheckBillSyncRequest request);

    /**
     * The outcome of a field-mapping call (the list of result maps {success, data, msg}): {"data": the data of
     * every result} when all succeeded, else {"msg": the first failure's message}.
     */
    @SuppressWarnings("unchecked")
    default Map<String, Object> dealCheckFieldMappingResult(Object results) {
        Map<String, Object> res = new HashMap<>(4);
        JSONArray data = new JSONArray();
        if (!(results instanceof List)) {
            res.put("msg", ResManager.loadKDString("商旅集成,字段映射未返回结果。", "ICheckBillSyncProcessor_0", "fi-er-formplugin"));
            return res;
        }
        for (Object item : (List<Object>) results) {
            Map<String, Object> result = item instanceof Map ? (Map<String, Object>) item : null;
            if (result == null || !Boolean.TRUE.equals(result.get("success"))) {
                Object msg = result == null ? null : result.get("msg");
                res.put("msg", msg != null ? msg.toString()
                        : ResManager.loadKDString("商旅集成,字段映射调用失败。", "ICheckBillSyncProcessor_1", "fi-er-formplugin"));
                return res;
            }
            Object value = result.get("data");
            if (value instanceof List) {
                data.addAll((List<Object>) value);
            } else if (value != null) {
                data.add(value);
            }
        }
        res.put("data", data);
        return res;
    }
}
