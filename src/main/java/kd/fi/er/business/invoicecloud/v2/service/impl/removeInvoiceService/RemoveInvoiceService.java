package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * The step of an invoice import that takes out invoices the bill must not get again.
 */
public interface RemoveInvoiceService extends IInvoiceService {
}
