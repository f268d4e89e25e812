package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.form.IFormView;

/**
 * A bill's form as the invoice services see it.
 */
public class FormViewProxy {

    private final IFormView view;

    public FormViewProxy(IFormView view) {
        this.view = view;
    }
}
