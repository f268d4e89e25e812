package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * Finds the expense item of each invoice by every item mapping the bill knows, in turn: the mapping of the bill's
 * organization.
 */
public class CompositeMappingItemService implements MappingItemServiceI {

    private final List<MappingItemServiceI> services;

    public CompositeMappingItemService(InvoiceContext context, DynamicObject bill) {
        this.services = Arrays.asList(new MappingItemWithOrgInvoiceService(context, bill));
    }

    @Override
    public void process() {
        for (MappingItemServiceI service : services) {
            service.process();
        }
    }
}
