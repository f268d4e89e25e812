package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

/**
 * Mobile import of invoices onto a daily reimbursement: the invoices the invoice cloud's mobile page returns make
 * expense rows dated by their invoice, as the PC import does; the import first checks that the bill can take the
 * invoices (its expense entry).
 */
public class ImportInvoiceForDailyReimMobPlugin extends AbstractImportInvoiceNewForReimMobPlugin {

    @Override
    protected boolean isUseExpenseDate() {
        return true;
    }

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext);
    }

    /** The bill the invoices go onto. */
    public BillOfInvoice getBillOfInvoice() {
        return BillOfInvoice.DailyReimburseBill;
    }
}
