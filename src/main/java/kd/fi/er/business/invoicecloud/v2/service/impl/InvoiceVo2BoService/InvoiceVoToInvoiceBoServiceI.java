package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * The step of an invoice import that turns the invoices into the invoice entry rows to write.
 */
public interface InvoiceVoToInvoiceBoServiceI extends IInvoiceService {
}
