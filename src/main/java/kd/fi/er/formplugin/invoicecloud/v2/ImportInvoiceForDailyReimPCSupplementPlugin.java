package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

/**
 * PC supplement of invoices for the ticked expense rows of a daily reimbursement.
 */
public class ImportInvoiceForDailyReimPCSupplementPlugin extends AbstractImportInvoiceSupplementPCPlugin {

    @Override
    public BillOfInvoice getBillOfInvoice() {
        return BillOfInvoice.DailyReimburseBill;
    }
}
