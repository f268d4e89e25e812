package kd.fi.er.business.invoicecloud.provider.service;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opens the invoice cloud's pages for a bill.
 */
public class InvoiceSwitchService {

    private static final InvoiceSwitchService INSTANCE = new InvoiceSwitchService();

    public static InvoiceSwitchService getInstanceService() {
        return INSTANCE;
    }

    /**
     * Shows the invoice list of the invoice cloud for the given invoices: the PC page when "isPc" is true, the
     * mobile page otherwise, with the request ("serialNos", "invoiceOrgId", ...) as its parameters.
     */
    public void baseShowInvoiceList(IFormView view, Map<String, Object> param) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId(Boolean.TRUE.equals(param.get("isPc")) ? "er_invoicecloudpage_pc" : "er_invoicecloudpage_m");
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCustomParams(param);
        page.setCustomParam("operation", "view");
        view.showForm(page);
    }

    /**
     * The invoices the invoice cloud recognized in the given batches ("serialNos") for the invoice organization
     * ("invoiceOrgId"): api "QueryBySerialNos", answer {"success": true, "data": [{serialNo, invoiceNo, invoiceCode,
     * invoiceType, totalAmount}]}; none when it answers nothing or fails.
     */
    public java.util.List<kd.fi.er.common.model.invoice.InvoiceVO> queryInvoicesBySerialNos(
            kd.bos.dataentity.entity.DynamicObject bill, Map<String, Object> param) {
        Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("serialNos", param.get("serialNos"));
        request.put("invoiceOrgId", param.get("invoiceOrgId"));
        Object answer = host.SupplierServer.call(kd.fi.er.business.invoicecloud.kingdee.APIHelper.SERVER, "QueryBySerialNos", request);
        com.alibaba.fastjson.JSONObject reply = answer == null ? null
                : com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(answer));
        if (reply == null || !Boolean.TRUE.equals(reply.getBoolean("success")) || reply.getJSONArray("data") == null) {
            return new java.util.ArrayList<>();
        }
        return reply.getJSONArray("data").toJavaList(kd.fi.er.common.model.invoice.InvoiceVO.class);
    }
}
