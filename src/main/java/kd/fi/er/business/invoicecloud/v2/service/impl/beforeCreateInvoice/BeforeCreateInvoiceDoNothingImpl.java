package kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * The before-create-invoice step of a chain that has nothing to do there.
 */
public class BeforeCreateInvoiceDoNothingImpl implements BeforeCreateInvoiceService {

    public BeforeCreateInvoiceDoNothingImpl(InvoiceContext context) {
    }

    @Override
    public void process() {
    }
}
