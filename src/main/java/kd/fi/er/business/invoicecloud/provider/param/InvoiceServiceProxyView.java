package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.form.IFormView;

/**
 * The form an invoice service call is made from, as the invoice services see it.
 */
public class InvoiceServiceProxyView {

    private final IFormView view;

    public InvoiceServiceProxyView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
