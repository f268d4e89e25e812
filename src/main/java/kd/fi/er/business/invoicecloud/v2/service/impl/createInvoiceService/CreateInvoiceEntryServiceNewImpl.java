package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * Writes the imported invoices as invoice rows of the bill the import runs for (the import's extended view, the bill
 * a page of one of its trips belongs to), as CreateInvoiceEntryServiceImpl does for the page's own bill.
 */
public class CreateInvoiceEntryServiceNewImpl extends CreateInvoiceEntryServiceImpl {

    public CreateInvoiceEntryServiceNewImpl(InvoiceContext context) {
        super(context, context.getExtView().getModel());
    }
}
