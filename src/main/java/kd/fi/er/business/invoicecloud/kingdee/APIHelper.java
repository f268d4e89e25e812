package kd.fi.er.business.invoicecloud.kingdee;

import java.util.LinkedHashMap;
import java.util.Map;

import host.SupplierServer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * Calls of the invoice cloud's open interface (the invoice cloud's server, "INVOICECLOUD").
 */
public class APIHelper {

    /** The invoice cloud's server. */
    public static final String SERVER = "INVOICECLOUD";

    /**
     * The user key a bill's invoices are recognized under (api "UserKey", for the company, the bill's key and
     * number; answer {"userKey": ...}); refused when the invoice cloud gives none.
     */
    @SuppressWarnings("unchecked")
    public static String getCommonUserKey(Long companyId, String key, String billNo) throws InvoiceCloudException {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("companyId", companyId);
        request.put("key", key);
        request.put("billNo", billNo);
        Object answer = SupplierServer.call(SERVER, "UserKey", request);
        Object userKey = answer instanceof Map ? ((Map<String, Object>) answer).get("userKey") : null;
        if (userKey == null || userKey.toString().isEmpty()) {
            throw new InvoiceCloudException(ResManager.loadKDString("发票云未返回用户标识。", "APIHelper_0", "fi-er-business"));
        }
        return userKey.toString();
    }

    /**
     * The key the bill's invoices are kept under at the invoice cloud: its number ("billno"), or its id while it
     * has none.
     */
    public static String getBillNoCachedInCloud(kd.bos.dataentity.entity.DynamicObject bill) {
        if (bill == null) {
            return null;
        }
        if (bill.getDataEntityType().getProperties().containsKey("billno")) {
            String billNo = bill.getString("billno");
            if (billNo != null && !billNo.trim().isEmpty()) {
                return billNo;
            }
        }
        return bill.getPkValue() == null ? null : String.valueOf(bill.getPkValue());
    }

    /**
     * The attachments the invoice cloud keeps for the bill while it is unsaved (api "TempAttachments", for the
     * company and the bill's key; answer {"data": [{serialNo, fileName, url}]}); none when it answers nothing.
     */
    public static java.util.List<kd.fi.er.common.model.invoice.InvoiceAttachmentVo> getTempInvoiceAttachments(
            kd.bos.dataentity.entity.DynamicObject bill, Long companyId) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("companyId", companyId);
        request.put("billNo", getBillNoCachedInCloud(bill));
        Object answer = SupplierServer.call(SERVER, "TempAttachments", request);
        com.alibaba.fastjson.JSONObject reply = answer == null ? null
                : com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(answer));
        if (reply == null || reply.getJSONArray("data") == null) {
            return new java.util.ArrayList<>();
        }
        return reply.getJSONArray("data").toJavaList(kd.fi.er.common.model.invoice.InvoiceAttachmentVo.class);
    }

    /**
     * The invoices of the query's serial numbers (api "QueryBySerialNos", for the company, the numbers and the
     * bill's key; answer {"success": true, "data": [invoices]}); the extensions at the after-select point are
     * given the answer's json first. Refused when the invoice cloud answers no success.
     */
    public static java.util.List<kd.fi.er.common.model.invoice.InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailBO bo,
            kd.bos.extplugin.PluginProxy<kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice> proxy) throws InvoiceCloudException {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("serialNos", String.join(",", bo.getSerialNos()));
        request.put("invoiceOrgId", bo.getCompanyId());
        request.put("billNo", bo.getBxdKey());
        Object answer = SupplierServer.call(SERVER, "QueryBySerialNos", request);
        String json = answer == null ? null
                : answer instanceof String ? (String) answer : com.alibaba.fastjson.JSON.toJSONString(answer);
        com.alibaba.fastjson.JSONObject reply = json == null ? null : com.alibaba.fastjson.JSON.parseObject(json);
        if (reply == null || !Boolean.TRUE.equals(reply.getBoolean("success")) || reply.getJSONArray("data") == null) {
            throw new InvoiceCloudException(ResManager.loadKDString("发票云未返回发票。", "APIHelper_1", "fi-er-business"));
        }
        if (proxy != null) {
            proxy.callReplace(extPoint -> {
                extPoint.cacheJsonFromInvoiceCloud(json);
                return null;
            });
        }
        return reply.getJSONArray("data").toJavaList(kd.fi.er.common.model.invoice.InvoiceVO.class);
    }
}
