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
}
