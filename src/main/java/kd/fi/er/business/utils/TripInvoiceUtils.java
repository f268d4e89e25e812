package kd.fi.er.business.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.SupplierServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;

/**
 * Recognition of the invoices of travel checking details and monthly checking bills by the invoice cloud.
 */
public class TripInvoiceUtils {

    /**
     * Has the invoice cloud recognize the invoice image of a checking detail or monthly checking bill
     * ("downloadlink"; api "Recognize", answer {"success": true, "serialNo": ...}). On success the batch's serial
     * number is collected and, when asked (setProp), the detail is marked recognized with it and saved.
     */
    public static boolean checkingInvoiceIdentify(DynamicObject data, boolean setProp, Set<String> serialNos) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("image", data.getString("downloadlink"));
        request.put("ordernum", data.containsProperty("ordernum") ? data.getString("ordernum") : null);
        return identified(data, setProp, serialNos, SupplierServer.call(APIHelper.SERVER, "Recognize", request));
    }

    /**
     * The same through the image platform, under the bill's user key (api "AwsRecognize"); the data is not
     * changed.
     */
    public static boolean checkInvoiceIdentifyByAws(DynamicObject data, String userKey, Set<String> serialNos) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("userKey", userKey);
        request.put("image", data.getString("downloadlink"));
        request.put("ordernum", data.containsProperty("ordernum") ? data.getString("ordernum") : null);
        return identified(data, false, serialNos, SupplierServer.call(APIHelper.SERVER, "AwsRecognize", request));
    }

    static boolean identified(DynamicObject data, boolean setProp, Set<String> serialNos, Object answer) {
        JSONObject reply = answer == null ? null : JSON.parseObject(JSON.toJSONString(answer));
        String serialNo = reply == null ? null : reply.getString("serialNo");
        if (!Boolean.TRUE.equals(reply == null ? null : reply.getBoolean("success")) || serialNo == null) {
            return false;
        }
        serialNos.add(serialNo);
        if (setProp) {
            data.set("invoiceidentityflag", true);
            data.set("serialno", serialNo);
            SaveServiceHelper.save(new DynamicObject[]{data});
        }
        return true;
    }

    /** The file type of an address: its name's extension (lower case, without query); "pdf" when it has none. */
    public static String getSuffix(String url) {
        String path = url == null ? "" : url.replaceAll("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "pdf" : name.substring(dot + 1).toLowerCase();
    }
}
