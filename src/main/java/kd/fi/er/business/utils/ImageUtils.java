package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.SupplierServer;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;

/**
 * Invoice images: having the invoice cloud recognize invoices from their image addresses.
 */
public class ImageUtils {

    /**
     * The serial numbers of the invoices the invoice cloud's own recognition (Xh) made of the images: api
     * "RecognizeImagesXh", answer {"success": true, "data": {"serialNos": [...]}}; none when it fails.
     */
    public static Set<String> fetchXhInvoiceData(Set<String> urls, Long companyId) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("urls", new ArrayList<>(urls));
        request.put("orgId", companyId);
        return serialNos(SupplierServer.call(APIHelper.SERVER, "RecognizeImagesXh", request));
    }

    /**
     * The serial numbers of the invoices the invoice cloud recognized in the images for the bill (its key and
     * number): api "RecognizeImages", answer as fetchXhInvoiceData.
     */
    public static Set<String> fetchInvoiceData(Set<String> urls, Long companyId, String billKey, String billNo) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("urls", new ArrayList<>(urls));
        request.put("orgId", companyId);
        request.put("bxdKey", billKey);
        request.put("billNo", billNo);
        return serialNos(SupplierServer.call(APIHelper.SERVER, "RecognizeImages", request));
    }

    private static Set<String> serialNos(Object answer) {
        Set<String> serialNos = new LinkedHashSet<>();
        JSONObject reply = answer == null ? null : JSON.parseObject(JSON.toJSONString(answer));
        if (reply == null || !Boolean.TRUE.equals(reply.getBoolean("success")) || reply.getJSONObject("data") == null
                || reply.getJSONObject("data").getJSONArray("serialNos") == null) {
            return serialNos;
        }
        serialNos.addAll(reply.getJSONObject("data").getJSONArray("serialNos").toJavaList(String.class));
        return serialNos;
    }
}
