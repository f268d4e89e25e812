package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * The step of an invoice import that merges invoices into the expense rows they make.
 */
public interface MergeInvoiceService extends IInvoiceService {
}
