package kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Before the invoice rows of a public reimbursement are written: a public reimbursement pays the supplier the whole
 * invoice, so each invoice's reimbursable amount is its total.
 */
public class PubReimburseBeforeImportInvoiceServiceImpl implements BeforeCreateInvoiceService {

    private final InvoiceContext context;

    public PubReimburseBeforeImportInvoiceServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        for (InvoiceEntryBO bo : context.getInvoiceEntryBOs()) {
            bo.setOffsetAmount(bo.getTotalAmount());
        }
    }
}
