package kd.fi.er.business.invoicecloud.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * The invoice services a bill's plugins call, over the invoice cloud in use.
 */
public class InvoiceService {

    private static final InvoiceService INSTANCE = new InvoiceService();

    public static InvoiceService getInstanceService() {
        return INSTANCE;
    }

    /**
     * The invoices the invoice cloud recognized in the request's batches for its invoice organization, for the
     * given bill.
     */
    public List<InvoiceVO> queryInvoicesBySerialNos(InvoiceServiceProxyDynamicObject bill, QueryInvoiceReqExtParam request) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("serialNos", request.getSerialNos());
        param.put("invoiceOrgId", request.getInvoiceOrgId());
        param.put("billId", request.getBillId());
        param.put("pluginName", request.getCurrentPluginClassName());
        return InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(bill == null ? null : bill.getDynamicObject(), param);
    }

    /**
     * Opens the invoice cloud's picking page (PC, "rim_fpzs_main") for the request's bill, as a modal page whose
     * closing returns the chosen invoices ("invoiceData") to the request's plugin under its key.
     */
    public void showImportInvoicePageInPC(kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView view,
                                          kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam request) {
        kd.bos.form.FormShowParameter page = new kd.bos.form.FormShowParameter();
        page.setFormId("rim_fpzs_main");
        page.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        page.setCustomParam("operation", "import");
        page.setCustomParam("entityName", request.getEntityName());
        page.setCustomParam("dataEntityName", request.getDataEntityName());
        page.setCustomParam("billId", request.getBillId());
        page.setCustomParam("billNo", request.getBillNo());
        page.setCustomParam("serialNo", request.getSerialNo());
        page.setCustomParam("optMode", request.getOptMode());
        page.setCustomParam("taxRegNum", request.getTaxRegNum());
        page.setCustomParam("invoiceOrgId", request.getInvoiceCompanyId());
        page.setCloseCallBack(new kd.bos.form.CloseCallBack(request.getCurrentPluginClassName(), request.getFireKey()));
        view.getView().showForm(page);
    }

    /**
     * Shows, on the page of the showing view, the invoice cloud's list of the request's invoices (its batches, for its
     * organization): the PC page or the mobile one.
     */
    public void baseShowInvoiceList(kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView dataView,
                                    kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView showView,
                                    kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam request) {
        kd.bos.form.FormShowParameter page = new kd.bos.form.FormShowParameter();
        page.setFormId(request.isPc() ? "er_invoicecloudpage_pc" : "er_invoicecloudpage_m");
        page.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        page.setCustomParam("actionType", "viewInvoiceList");
        page.setCustomParam("serialNos", request.getSerialNos());
        page.setCustomParam("invoiceOrgId", request.getOrgId());
        showView.getView().showForm(page);
    }
}
