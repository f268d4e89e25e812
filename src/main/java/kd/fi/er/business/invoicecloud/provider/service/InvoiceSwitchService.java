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
}
