package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * The step of an invoice import that writes the invoice entry rows onto the bill.
 */
public interface CreateInvoiceServiceI extends IInvoiceService {
}
