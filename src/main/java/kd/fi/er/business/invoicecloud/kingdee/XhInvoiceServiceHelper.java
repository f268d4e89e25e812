package kd.fi.er.business.invoicecloud.kingdee;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.SupplierServer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

/**
 * Calls of the Xh invoice cloud (the invoice cloud's own recognition) on the invoice cloud's server.
 */
public class XhInvoiceServiceHelper {

    /**
     * The invoices of the query's serial numbers (api "QueryBySerialNos", for the company, the numbers and the
     * bill's key; answer {"success": true, "data": [invoices]}); the extensions, when given, are handed the answer's
     * json. Refused when the invoice cloud answers no success.
     */
    public static List<InvoiceVO> queryInvoiceDetail(QueryInvoiceDetailParam param, PluginProxy<AfterSelectInvoice> proxy)
            throws InvoiceCloudException {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("serialNos", String.join(",", param.getSerialNos()));
        request.put("invoiceOrgId", param.getCompanyId());
        request.put("billNo", param.getBillNo());
        Object answer = SupplierServer.call(APIHelper.SERVER, "QueryBySerialNos", request);
        String json = answer == null ? null : answer instanceof String ? (String) answer : JSON.toJSONString(answer);
        JSONObject reply = json == null ? null : JSON.parseObject(json);
        if (reply == null || !Boolean.TRUE.equals(reply.getBoolean("success")) || reply.getJSONArray("data") == null) {
            throw new InvoiceCloudException(ResManager.loadKDString("发票云未返回发票。", "XhInvoiceServiceHelper_0", "fi-er-business"));
        }
        if (proxy != null) {
            proxy.callReplace(extPoint -> {
                extPoint.cacheJsonFromInvoiceCloud(json);
                return null;
            });
        }
        return reply.getJSONArray("data").toJavaList(InvoiceVO.class);
    }
}
