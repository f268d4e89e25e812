package kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * The step of an invoice import run just before the invoice entry rows are created.
 */
public interface BeforeCreateInvoiceService extends IInvoiceService {
}
