package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * On a phone's page of one trip item opened from the bill's page: the imported invoices are added onto the item's
 * row of the bill (the context's extended view), the row at the given index under the trip row at parentIndex (-1:
 * a row of the bill's own entry); nothing while the item is not on the bill yet (index -1).
 */
public class IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp extends IncrementalMergeExpenseOrTripItemInvoiceServiceImp {

    private final int index;
    private final int parentIndex;

    public IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(InvoiceContext context, int index, int parentIndex) {
        super(context, context.getExtView().getModel(), true);
        this.index = index;
        this.parentIndex = parentIndex;
    }

    @Override
    protected int[] locate() {
        return index < 0 ? null : new int[]{index, parentIndex};
    }
}
