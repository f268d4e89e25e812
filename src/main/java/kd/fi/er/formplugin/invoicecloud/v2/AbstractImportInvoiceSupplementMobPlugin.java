/*
 * Base mobile plugin for supplementing invoices on a bill. isInvoiceSupplement always returns
 * true. processInvoiceVO obtains the duplicate-removal service, lets the subclass's check veto the
 * import, and then registers the remaining services in order, ending with entry creation.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;

public abstract class AbstractImportInvoiceSupplementMobPlugin extends AbstractImportInvoiceNonautoPlugin implements InvoiceMobClientInterface {

    @Override
    protected boolean isInvoiceSupplement() {
        // Always true, so every import through this plugin is treated as a supplement.
        return true;
    }

    /**
     * 发票处理过程
     *
     * @param invoiceContext 命令对象，包含上下文对象
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {

        // 去重service
        IInvoiceService removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);

        // 导入发票人工校验
        if (this.check(invoiceContext)) return;

        // 预处理service
        IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);

        // InvoiceVO转成RecordSetInvoiceEntryBo Service
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = this.getCopyInvoiceVoToBoServiceImpl(invoiceContext);

        // 处理抵减金额service
        IInvoiceService offsetAmountInvoiceService = this.getOffsetInvoiceServiceImpl(invoiceContext);

        // 创建InvoiceEntry前service
        IInvoiceService beforeImportInvoiceService = this.getBeforeCreateInvoiceService(invoiceContext);

        // 创建InvoiceEntry Service
        IInvoiceService createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);

        // Services run in argument order, with entry creation registered last, after offset
        // amounts and the before-create step.
        this.addProcessServices(removeDuplicateInvoiceService,
                addInvoiceItemService,
                copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService,
                beforeImportInvoiceService,
                createInvoiceEntryServiceImpl);
    }

    /**
     * 导入发票人工校验
     *
     * @param invoiceContext 发票上下文
     * @return true:中断处理流程, false:继续处理流程
     */
    protected abstract boolean check(InvoiceContext invoiceContext);

    @Override
    public String getCustomeEventName() {
        // The same event name is used by the other mobile base plugins shown here.
        return "alreadyBackFromInvoiceCloud";
    }
}
