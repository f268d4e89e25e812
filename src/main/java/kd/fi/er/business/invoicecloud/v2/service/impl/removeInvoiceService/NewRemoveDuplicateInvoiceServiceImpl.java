package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * Removes the invoices already on the bill that the import runs for (the import's extended view, the bill a page
 * of one of its trips belongs to), as RemoveDuplicateInvoiceServiceImpl does for the page's own bill.
 */
public class NewRemoveDuplicateInvoiceServiceImpl extends RemoveDuplicateInvoiceServiceImpl {

    public NewRemoveDuplicateInvoiceServiceImpl(InvoiceContext context) {
        super(context, context.getExtView().getModel());
    }
}
