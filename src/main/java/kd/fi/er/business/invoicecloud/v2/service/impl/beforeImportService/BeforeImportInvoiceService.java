package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * The step of an invoice import run before anything else.
 */
public interface BeforeImportInvoiceService extends IInvoiceService {
}
