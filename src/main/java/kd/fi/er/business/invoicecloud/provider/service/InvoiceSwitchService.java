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
        com.alibaba.fastjson.JSONObject reply = answer == null ? null : com.alibaba.fastjson.JSON.parseObject(
                answer instanceof String ? (String) answer : com.alibaba.fastjson.JSON.toJSONString(answer));
        if (reply == null || !Boolean.TRUE.equals(reply.getBoolean("success")) || reply.getJSONArray("data") == null) {
            return new java.util.ArrayList<>();
        }
        return reply.getJSONArray("data").toJavaList(kd.fi.er.common.model.invoice.InvoiceVO.class);
    }

    /** The invoice cloud's page to import (pick) invoices for the page's bill: api "ImportInvoicePage". */
    public kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam getImportInvoiceIframeParam(IFormView view) {
        return iframeParam(view, "ImportInvoicePage");
    }

    /** The invoice cloud's page listing the page's invoices: api "ShowInvoicePage". */
    public kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam getShowInvoiceIframeParam(IFormView view) {
        return iframeParam(view, "ShowInvoicePage");
    }

    /** The invoice cloud's page editing one invoice (the page's "serialNo"): api "EditInvoicePage". */
    public kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam getEditInvoiceIframeParam(IFormView view) {
        return iframeParam(view, "EditInvoicePage");
    }

    /** The invoice cloud's page removing invoice attachments: api "DeleteAttachPage". */
    public kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam getDeleteAttachIframeParam(IFormView view) {
        return iframeParam(view, "DeleteAttachPage");
    }

    /** What a person is asked before closing the import page without importing. */
    public String getShowMessageBeforeCloseImportInvoicePage() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("发票尚未导入单据，确定关闭吗？",
                "InvoiceSwitchService_1", "fi-er-business");
    }

    /**
     * Asks the invoice cloud how to show one of its pages: the request is the page's parameters and its page id,
     * the answer {"url", "socketUrl", "getMethod", "content"}; refused when it answers no address.
     */
    private kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam iframeParam(IFormView view, String api) {
        return iframeParam(view, api, new java.util.LinkedHashMap<>(view.getFormShowParameter().getCustomParams()));
    }

    private kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam iframeParam(IFormView view, String api,
                                                                                      Map<String, Object> request) {
        request.put("pageId", view.getPageId());
        Object answer = host.SupplierServer.call(kd.fi.er.business.invoicecloud.kingdee.APIHelper.SERVER, api, request);
        com.alibaba.fastjson.JSONObject reply = answer == null ? null
                : com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(answer));
        if (reply == null || org.apache.commons.lang3.StringUtils.isBlank(reply.getString("url"))) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "发票云未返回页面地址。", "InvoiceSwitchService_2", "fi-er-business"));
        }
        return reply.toJavaObject(kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam.class);
    }

    /**
     * The invoices the invoice cloud recognized in the given batches ("serialNos") for the invoice organization
     * ("invoiceOrgId"), as the cloud's JSON rows (api "QueryBySerialNos"); none when it answers nothing or fails.
     */
    public com.alibaba.fastjson.JSONArray queryInvoiceJsonArrayBySerialNos(
            kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject bill, Map<String, Object> param) {
        Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("serialNos", param.get("serialNos"));
        request.put("invoiceOrgId", param.get("invoiceOrgId"));
        Object answer = host.SupplierServer.call(kd.fi.er.business.invoicecloud.kingdee.APIHelper.SERVER, "QueryBySerialNos", request);
        com.alibaba.fastjson.JSONObject reply = answer == null ? null : com.alibaba.fastjson.JSON.parseObject(
                answer instanceof String ? (String) answer : com.alibaba.fastjson.JSON.toJSONString(answer));
        if (reply == null || !Boolean.TRUE.equals(reply.getBoolean("success")) || reply.getJSONArray("data") == null) {
            return new com.alibaba.fastjson.JSONArray();
        }
        return reply.getJSONArray("data");
    }

    /** The invoice cloud's page importing invoices from an invoice package of the organization: api "ImportInvoiceFromPackagePage". */
    public kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam getImportInvoiceFromInvoicePackageIframeParam(
            IFormView view, Long invoiceOrgId, String pluginName) {
        Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("invoiceOrgId", invoiceOrgId);
        request.put("pluginName", pluginName);
        return iframeParam(view, "ImportInvoiceFromPackagePage", request);
    }

    /** The invoice cloud's mini program page showing the invoices of the batches: api "MiniProgramShowInvoicePage". */
    public kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam getWeChatMiniProgramShowInvoiceIframeParam(
            IFormView view, Long invoiceOrgId, String taxRegNum, String serialNos) {
        Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("invoiceOrgId", invoiceOrgId);
        request.put("taxRegNum", taxRegNum);
        request.put("serialNos", serialNos);
        return iframeParam(view, "MiniProgramShowInvoicePage", request);
    }

    /** The invoice cloud's H5 page showing the invoices of the batches: api "H5ShowInvoicePage". */
    public kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam getH5ShowInvoiceIframeParam(
            IFormView view, Long invoiceOrgId, String taxRegNum, java.util.Set<String> serialNos) {
        Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("invoiceOrgId", invoiceOrgId);
        request.put("taxRegNum", taxRegNum);
        request.put("serialNos", new java.util.ArrayList<>(serialNos));
        return iframeParam(view, "H5ShowInvoicePage", request);
    }

    /** The invoice cloud's H5 page showing all the invoices of the batches: api "H5ShowAllInvoicePage". */
    public kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam getH5ShowAllInvoiceIframeParam(
            IFormView view, kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO config, java.util.List<String> serialNos) {
        Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("invoiceOrgId", config == null ? null : config.getInvoiceOrgId());
        request.put("taxRegNum", config == null ? null : config.getTaxRegnum());
        request.put("serialNos", serialNos);
        return iframeParam(view, "H5ShowAllInvoicePage", request);
    }

    /**
     * Opens the invoice cloud page (PC) editing one invoice ("serialNo"); its closing goes to the plugin class
     * ("pluginName") under its key ("fireKey").
     */
    public void showEditInvoicePageInPC(IFormView view, Map<?, ?> param) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("er_invoicecloudpage_pc");
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCustomParam("actionType", "editInvoice");
        page.setCustomParam("serialNo", param.get("serialNo"));
        page.setCloseCallBack(new kd.bos.form.CloseCallBack(String.valueOf(param.get("pluginName")),
                String.valueOf(param.get("fireKey"))));
        view.showForm(page);
    }

    /**
     * Opens the invoice cloud page (PC) importing invoices into the plugin's bill, for the settings' taxpayer and
     * organization, starting from a batch ("serialNo") in a mode ("optMode"); its closing brings the picked batches
     * back to the plugin ("importinvoice").
     */
    public void showImportInvoicePageInPC(kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin plugin, IFormView view,
                                          kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO config,
                                          String serialNo, String optMode) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("er_invoicecloudpage_pc");
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCustomParam("actionType", "selectInvoice");
        page.setCustomParam("taxRegNum", config.getTaxRegnum());
        page.setCustomParam("invoiceOrgId", config.getInvoiceOrgId());
        page.setCustomParam("serialNo", serialNo);
        page.setCustomParam("optMode", optMode);
        page.setCloseCallBack(new kd.bos.form.CloseCallBack(plugin, plugin.getSelectInvoiceCallBackKey()));
        view.showForm(page);
    }

    /**
     * The invoice cloud's attachments of the bill's invoices (api "QueryAttachments", with the param's billId,
     * billNo and invoiceOrgId; answer {"data": [{attachNo, attachName, originalName, remark, gatherTime, attachType,
     * attachUrl, serialNo}]}); none when it answers nothing.
     */
    public java.util.List<kd.fi.er.common.model.invoice.AttachVo> queryAttachments(
            kd.bos.dataentity.entity.DynamicObject bill, Map<String, Object> param) {
        Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("billId", param.get("billId"));
        request.put("billNo", param.get("billNo"));
        request.put("invoiceOrgId", param.get("invoiceOrgId"));
        Object answer = host.SupplierServer.call(kd.fi.er.business.invoicecloud.kingdee.APIHelper.SERVER, "QueryAttachments", request);
        com.alibaba.fastjson.JSONObject reply = answer == null ? null
                : com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(answer));
        if (reply == null || reply.getJSONArray("data") == null) {
            return new java.util.ArrayList<>();
        }
        return reply.getJSONArray("data").toJavaList(kd.fi.er.common.model.invoice.AttachVo.class);
    }
}
