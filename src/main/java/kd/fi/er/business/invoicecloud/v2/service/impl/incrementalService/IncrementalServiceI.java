package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * The last step of an import onto one chosen item row: the imported invoices are added onto that row (its amounts
 * grow by theirs) instead of making new rows.
 */
public interface IncrementalServiceI extends IInvoiceService {
}
