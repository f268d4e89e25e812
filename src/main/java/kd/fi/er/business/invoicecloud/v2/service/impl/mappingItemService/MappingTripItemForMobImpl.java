package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * Maps the invoices imported on a phone's trip page onto the trip item row the person chose: they all belong to that
 * row, which becomes the import's selected item (the incremental step adds them onto it). With no row chosen the
 * invoices keep no item and make rows of their own.
 */
public class MappingTripItemForMobImpl implements MappingItemServiceI {

    private final InvoiceContext context;
    private final DynamicObject selectedItem;

    public MappingTripItemForMobImpl(InvoiceContext context, DynamicObject selectedItem) {
        this.context = context;
        this.selectedItem = selectedItem;
    }

    @Override
    public void process() {
        if (selectedItem != null) {
            context.setSelectItem(Collections.singletonList(selectedItem));
        }
    }
}
