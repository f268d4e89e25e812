package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * A step of the invoice import chain that leaves everything as it is: the slot of a chain that has nothing to do
 * there.
 */
public class DoNothingImpl implements BeforeImportInvoiceService {

    public DoNothingImpl(InvoiceContext context) {
    }

    @Override
    public void process() {
    }
}
