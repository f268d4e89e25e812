package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.SupplierServer;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;

/**
 * Asks the invoice cloud for the invoices of one recognition batch (serial number): api "QueryBySerialNos"; gives the
 * cloud's answer as JSON ({"success": ..., "data": [...]}), an empty object when it answers nothing.
 */
public class QueryBySerialNoAction {

    private final String serialNo;

    public QueryBySerialNoAction(String serialNo) {
        this.serialNo = serialNo;
    }

    public String execute() {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("serialNos", Collections.singletonList(serialNo));
        Object answer = SupplierServer.call(APIHelper.SERVER, "QueryBySerialNos", request);
        return answer == null ? "{}" : (answer instanceof String ? (String) answer : JSON.toJSONString(answer));
    }
}
