/*
 * Specializes the smart invoice write flow for daily reimbursement bills by replacing two of the
 * step factories that SmartInvoiceWriteService calls while it builds its chain: the before-import
 * step and the detail-creation step. Every other step is the parent's unchanged, including the
 * duplicate check, conversion, mapping, merge and invoice entry creation.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.formplugin.invoicecloud.v3.writer.BillDataProvider;

/**
 * 日常报销智能发票写单
 *
 */
public class DailyReimSmartInvoiceWriteService extends SmartInvoiceWriteService {

    private static final Log log = LogFactory.getLog(DailyReimSmartInvoiceWriteService.class);

    public DailyReimSmartInvoiceWriteService(BillDataProvider billDataProvider) {
        super(billDataProvider);
    }

    @Override
    protected BeforeImportInvoiceService createBeforeImportService(InvoiceContext context) {
        return new DailyReimburseBeforeImportInvoiceServiceImpl(context);
    }

    @Override
    protected IInvoiceService createExpenseOrTripItemService(InvoiceContext context) {
        // This is the step that creates detail rows. It sits after invoice entry creation in the
        // parent's list.
        return new CreateExpenseItemEntryServiceImpl(context);
    }

}
