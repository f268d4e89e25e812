package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * Before invoices are imported onto a daily (or public) reimbursement: when invoices must relate to an expense item
 * and the bill has no expense entry to put them on, the import says so (an error that stops it).
 */
public class DailyReimburseBeforeImportInvoiceServiceImpl implements BeforeImportInvoiceService {

    private final InvoiceContext context;

    public DailyReimburseBeforeImportInvoiceServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    /** The same check; the bill's model is the context's (extended) view's. */
    public DailyReimburseBeforeImportInvoiceServiceImpl(InvoiceContext context, kd.bos.entity.datamodel.IDataModel model) {
        this(context);
    }

    @Override
    public void process() {
        if (context.getInvoiceConfig().isMustRelateExpenseItem() && context.getExtView() != null
                && context.getExtView().getModel().getProperty("expenseentryentity") == null) {
            context.addMessage(getClass().getSimpleName(), "error", ResManager.loadKDString(
                    "发票必须关联费用明细，但单据没有费用明细。", "DailyReimburseBeforeImportInvoiceServiceImpl_0", "fi-er-business"));
        }
    }
}
