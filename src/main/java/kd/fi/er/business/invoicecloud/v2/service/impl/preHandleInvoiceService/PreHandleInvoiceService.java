package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * The step of an invoice import that prepares the invoices the invoice cloud returned.
 */
public interface PreHandleInvoiceService extends IInvoiceService {
}
