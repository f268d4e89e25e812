package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * The step of an invoice import that finds the expense item each invoice belongs to.
 */
public interface MappingItemServiceI extends IInvoiceService {
}
