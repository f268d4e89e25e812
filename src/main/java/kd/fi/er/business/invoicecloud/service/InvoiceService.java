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
}
