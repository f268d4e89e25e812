/*
 * Resolves invoices from a callback JSON object by mapping it onto SimpleXhInvoiceVO. It prefers
 * the typed invoice list and otherwise falls back to the raw data array. The result passes through
 * the customization hook before it becomes invoices. Edit and attachment callbacks do nothing.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer.callback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;

/**
 * 发票云回调服务 — 星瀚实现
 * <p>
 * 解析星瀚回调返回的发票数据：优先使用解析出的发票数据，否则取 {@code data} 节点
 */
public class XhInvoiceCallBackService implements InvoiceCallBackService {

    private static final Log log = LogFactory.getLog(XhInvoiceCallBackService.class);

    @Override
    public List<InvoiceVO> resolveInvoices(DynamicObject dataEntity, Object returnData) {
        // Any payload that is not a JSONObject, including null, gives an empty list.
        if (!(returnData instanceof JSONObject)) {
            log.warn("【星瀚回调】returnData 类型不是 JSONObject，无法解析");
            return Collections.emptyList();
        }
        JSONObject importInvoiceReturnData = (JSONObject) returnData;
        // json->javaObject
        String jsonString = importInvoiceReturnData.toJSONString();
        // The object is serialized and parsed again, so its fields are bound to the typed
        // SimpleXhInvoiceVO.
        SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(jsonString, SimpleXhInvoiceVO.class);
        if (simpleXhInvoiceVO == null) {
            return Collections.emptyList();
        }
        List<InvoiceVO> invoiceData = simpleXhInvoiceVO.getInvoiceData();
        // 有解析出的发票数据时转回JSON数组，否则回退到返回数据的 data 节点
        JSONArray invoiceJsonArray;
        // Only a null list falls back to data. A parsed but empty list skips the fallback and ends
        // as an empty result below.
        if (invoiceData != null) {
            // The typed list is turned back into a JSONArray because the customizer works on JSON.
            invoiceJsonArray = JSONArray.parseArray(JSONArray.toJSONString(invoiceData));
        } else {
            invoiceJsonArray = importInvoiceReturnData.getJSONArray("data");
        }
        // A missing or empty array gives an empty list before the customizer is called.
        if (invoiceJsonArray == null || invoiceJsonArray.isEmpty()) {
            return Collections.emptyList();
        }
        // Runs the optional customizer, which returns the original array when none is configured
        // or it fails.
        invoiceJsonArray = invokeRawDataCustomizer(dataEntity, invoiceJsonArray);
        return invoiceJsonArray.toJavaList(InvoiceVO.class);
    }

    /**
     * Edit callbacks are ignored in this implementation.
     */
    @Override
    public void handleEditInvoice(IFormView view, Object returnData) {
        // XH暂无编辑回写逻辑，暂为空实现
    }

    /**
     * Delete-attachment callbacks are ignored in this implementation.
     */
    @Override
    public void handleDeleteAttachment(IFormView view, Object returnData) {
        // XH暂无删除附件逻辑，暂为空实现
    }
}
