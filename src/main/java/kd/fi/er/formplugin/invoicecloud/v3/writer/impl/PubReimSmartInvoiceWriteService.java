/*
 * Adapts the smart invoice write flow for public reimbursement bills by overriding three factory
 * hooks that SmartInvoiceWriteService calls while building its chain. The before-import and
 * detail-creation steps are the same classes the daily reimbursement variant returns. Only the
 * step that runs just before invoice entries are created differs, and it keeps its place in the
 * parent's twelve-step order.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.BeforeCreateInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.formplugin.invoicecloud.v3.writer.BillDataProvider;

/**
 * 对公报销智能发票写单
 *
 */
public class PubReimSmartInvoiceWriteService extends SmartInvoiceWriteService {

    private static final Log log = LogFactory.getLog(PubReimSmartInvoiceWriteService.class);

    public PubReimSmartInvoiceWriteService(BillDataProvider billDataProvider) {
        super(billDataProvider);
    }

    @Override
    protected BeforeImportInvoiceService createBeforeImportService(InvoiceContext context) {
        // Returns the same before-import class as DailyReimSmartInvoiceWriteService.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(context);
    }

    @Override
    protected BeforeCreateInvoiceService createBeforeCreateInvoiceService(InvoiceContext context) {
        // Fills the before-create-invoice slot of the parent list, which comes after the
        // before-create-item step and ahead of invoice entry creation.
        return new PubReimburseBeforeImportInvoiceServiceImpl(context);
    }

    @Override
    protected IInvoiceService createExpenseOrTripItemService(InvoiceContext context) {
        return new CreateExpenseItemEntryServiceImpl(context);
    }
}
