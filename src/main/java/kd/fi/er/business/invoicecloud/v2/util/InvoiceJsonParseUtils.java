package kd.fi.er.business.invoicecloud.v2.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * Reads the invoice cloud's answers.
 */
public class InvoiceJsonParseUtils {

    /**
     * The invoices of an answer {"success": true, "data": [invoice, ...]}; none when it holds no data; an
     * InvoiceCloudException when it is no JSON or says it failed (with its "message").
     */
    public static List<InvoiceVO> parseInvoiceVO(String json) throws InvoiceCloudException {
        JSONObject reply;
        try {
            reply = JSON.parseObject(json);
        } catch (JSONException e) {
            throw new InvoiceCloudException(ResManager.loadKDString("发票云返回数据格式异常。", "InvoiceJsonParseUtils_0", "fi-er-business"));
        }
        if (reply == null || reply.isEmpty()) {
            return new ArrayList<>();
        }
        if (reply.containsKey("success") && !Boolean.TRUE.equals(reply.getBoolean("success"))) {
            throw new InvoiceCloudException(String.valueOf(reply.get("message")));
        }
        return reply.getJSONArray("data") == null ? new ArrayList<>() : reply.getJSONArray("data").toJavaList(InvoiceVO.class);
    }
}
