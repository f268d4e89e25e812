package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

/**
 * The former name of the organization's item mapping of invoices (now MappingItemWithOrgInvoiceService); only the
 * kind of bill it mapped for remains, as the deprecated plugin hook still names it.
 */
public class MappingItemWithOrgInvoiceServiceImp {

    /** The kind of bill the invoices were mapped for. */
    public enum BillType {
    }
}
