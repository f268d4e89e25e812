/*
 * Writes imported invoices onto the bill without creating expense details. It turns expense-item
 * mapping off in the context and returns a six-step chain that ends once invoice entry rows are
 * created. Each step comes from a factory method inherited from AbstractInvoiceWriteService. The
 * chain is returned as one ordered list, and SupplementInvoiceWriteService narrows it further.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.InvoiceVoToInvoiceBoServiceI;
import kd.fi.er.formplugin.invoicecloud.v3.writer.AbstractInvoiceWriteService;
import kd.fi.er.formplugin.invoicecloud.v3.writer.BillDataProvider;

/**
 * 非自动发票写单 不会生成费用明细
 *
 */
public class NonautoInvoiceWriteService extends AbstractInvoiceWriteService {

    private static final Log log = LogFactory.getLog(NonautoInvoiceWriteService.class);

    public NonautoInvoiceWriteService(BillDataProvider billDataProvider) {
        super(billDataProvider);
    }

    /**
     * Switching mapping off keeps new invoices from being matched to detail rows.
     * SupplementInvoiceWriteService overrides this hook and sets the flag back to true.
     */
    @Override
    protected void configureContextFlags(InvoiceContext context) {
        context.setMapExpenseItem(false);
    }

    @Override
    protected List<IInvoiceService> buildProcessChain(InvoiceContext context) {
        // The model is read once from the context's view and shared by the duplicate check and the
        // entry creation step.
        IDataModel model = context.getView().getModel();

        // 验证发票是否重复
        IInvoiceService removeDuplicateInvoiceService = createRemoveDuplicateService(context, model);

        // 前置参数处理
        IInvoiceService preHandleResponseService = createPreHandleService(context);

        // 发票VO2BO转换
        InvoiceVoToInvoiceBoServiceI invoiceVoToInvoiceBoService = createVoToBoService(context);

        // 发票金额容差处理
        IInvoiceService offsetAmountService = createOffsetAmountService(context);

        // 创建发票分录前置服务
        IInvoiceService beforeCreateInvoiceService = createBeforeCreateInvoiceService(context);

        // 创建新发票分录数据
        IInvoiceService createInvoiceEntryService = createInvoiceEntryService(context, model);

        // Unlike SmartInvoiceWriteService, this list has no before-import, mapping, merge or
        // detail-creation steps. Arrays.asList gives a fixed-size list.
        return Arrays.asList(removeDuplicateInvoiceService,
                preHandleResponseService,
                invoiceVoToInvoiceBoService,
                offsetAmountService,
                beforeCreateInvoiceService,
                createInvoiceEntryService);
    }

}
