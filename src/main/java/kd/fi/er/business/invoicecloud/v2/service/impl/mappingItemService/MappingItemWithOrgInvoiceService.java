package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * Finds the expense item each invoice belongs to, by the bill's organization's item mapping. The app keeps no item
 * mapping of its own here, so the invoices keep the expense item of the row they are put on (see the merge step).
 */
public class MappingItemWithOrgInvoiceService implements MappingItemServiceI {

    private final InvoiceContext context;
    private final DynamicObject bill;

    public MappingItemWithOrgInvoiceService(InvoiceContext context, DynamicObject bill) {
        this.context = context;
        this.bill = bill;
    }

    @Override
    public void process() {
    }
}
