/*
 * Adapts an InvoiceWriteService to the executor contract. The invoices are converted with fastjson
 * into a JSON object that holds them under invoiceData, and that object is passed, together with
 * the unchanged view, to writeInvoiceToBill.
 */
package kd.fi.er.formplugin.invoicecloud.unified;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v3.writer.InvoiceWriteService;

public class V3ExecutorAdapter implements InvoiceImportExecutor {

    private final InvoiceWriteService writeService;

    public V3ExecutorAdapter(InvoiceWriteService writeService) {
        if (writeService == null) {
            throw new IllegalArgumentException("writeService can't null");
        }
        this.writeService = writeService;
    }

    @Override
    public void execute(IFormView view, List<InvoiceVO> invoiceVOs) {

        JSONObject returnData = buildReturnData(invoiceVOs);

        writeService.writeInvoiceToBill(view, returnData);
    }

    @Override
    public String getVersion() {
        return "1";
    }

     /**
      * JSON.toJSON turns a List into a JSONArray, which the cast relies on.
      */
     private JSONObject buildReturnData(List<InvoiceVO> invoiceVOs) {
        JSONObject returnData = new JSONObject();
        JSONArray invoiceData = (JSONArray) JSON.toJSON(invoiceVOs);
        returnData.put("invoiceData", invoiceData);
        return returnData;
    }
}
