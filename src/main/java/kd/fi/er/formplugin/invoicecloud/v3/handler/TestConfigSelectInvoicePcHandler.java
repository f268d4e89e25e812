/*
 * Handles the close of the invoice test configuration import. It logs the returned data as JSON
 * and takes the invoiceData array from it. That array's JSON text is written to the invoicedata
 * field as a preview and to invoicedata_tag in full, and only that field is refreshed.
 */
package kd.fi.er.formplugin.invoicecloud.v3.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;

public class TestConfigSelectInvoicePcHandler extends AbstractReimSelectInvoiceHandler {
    private static final Log log = LogFactory.getLog(TestConfigSelectInvoicePcHandler.class);
    private static final String FIELD_INVOICE_DATA = "invoicedata";

    public TestConfigSelectInvoicePcHandler(FireAction action) {
        super(action);
    }


    @Override
    public void executeCloseCallBackAction(Object returnData){
        // Logging happens before the null check, so null callback data is logged as well.
        String returnJson = JSON.toJSONString(returnData);
        log.info("发票测试配置导入发票回调数据: {}", returnJson);
        if(returnData==null) {
            return;
        }
        // Non-null data must be a JSONObject, because it is cast directly.
        JSONObject jsonObject = (JSONObject) returnData;
        JSONArray invoiceJsonArray = jsonObject.getJSONArray("invoiceData");
        IDataModel model = this.getView().getModel();
        String jsonString = JSONObject.toJSONString(invoiceJsonArray);
        // Text of 200 characters or more is cut to its first 200. For example, a 250-character
        // string stores 200 characters here and all 250 in the tag field below.
        model.setValue(FIELD_INVOICE_DATA,jsonString.length()>=200 ? jsonString.substring(0, 200) : jsonString);
        model.setValue(FIELD_INVOICE_DATA+"_tag",jsonString);
        this.getView().updateView(FIELD_INVOICE_DATA);
    }
}
