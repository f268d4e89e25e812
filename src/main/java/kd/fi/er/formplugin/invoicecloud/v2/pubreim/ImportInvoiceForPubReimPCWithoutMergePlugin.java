/*
 * Binds the public-reimbursement PC import without invoice merging to the daily-reimbursement
 * flow, changing one step: the pre-create invoice service is the public-reimbursement
 * implementation, built on the same invoice context.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.BeforeCreateInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCWithoutMergePlugin;

public class ImportInvoiceForPubReimPCWithoutMergePlugin extends ImportInvoiceForDailyReimPCWithoutMergePlugin {

    @Override
    public BeforeCreateInvoiceService getBeforeCreateInvoiceService(InvoiceContext invoiceContext) {
        return new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext);
    }
}
