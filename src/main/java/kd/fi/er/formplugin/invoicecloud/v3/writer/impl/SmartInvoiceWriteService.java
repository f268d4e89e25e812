/*
 * Runs the full invoice write flow, in which imported invoices become invoice entries on the bill
 * and are also mapped, merged and used to create detail rows. buildProcessChain asks a protected
 * factory method for each of twelve steps and returns them as one list. Subclasses such as the
 * daily and public reimbursement variants can therefore replace single steps without rebuilding
 * the order. configureContextFlags turns detail mapping on. After processing, the view update
 * disables the automapinvoice control on top of whatever the base class changes.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.InvoiceVoToInvoiceBoServiceI;
import kd.fi.er.formplugin.invoicecloud.v3.writer.AbstractInvoiceWriteService;
import kd.fi.er.formplugin.invoicecloud.v3.writer.BillDataProvider;

/**
 * 智能发票写单
 *
 */
public class SmartInvoiceWriteService extends AbstractInvoiceWriteService {

    private static final Log log = LogFactory.getLog(SmartInvoiceWriteService.class);

    public SmartInvoiceWriteService(BillDataProvider billDataProvider) {
        super(billDataProvider);
    }

    @Override
    protected List<IInvoiceService> buildProcessChain(InvoiceContext context) {
        IDataModel model = context.getView().getModel();
        // The bill's data entity is read once here, and only the mapping step receives it.
        DynamicObject billDO = model.getDataEntity(true);

        // 导入发票前置服务
        IInvoiceService beforeImportInvoiceService = createBeforeImportService(context);

        // 验证发票是否重复
        IInvoiceService removeDuplicateInvoiceService = createRemoveDuplicateService(context, model);

        // 前置参数处理
        IInvoiceService preHandleResponseService = createPreHandleService(context);

        // 发票VO2BO转换
        InvoiceVoToInvoiceBoServiceI invoiceVoToInvoiceBoService = createVoToBoService(context);

        // 发票金额容差处理
        IInvoiceService offsetAmountService = createOffsetAmountService(context);

        // 映射匹配发票明细
        IInvoiceService mappingItemService = createMappingItemService(context, billDO);

        // 合并发票
        IInvoiceService mergeInvoiceService = createMergeInvoiceService(context, context.getExtView().getEntityId(), model);

        // 创建费用/差旅明细前置服务
        IInvoiceService beforeCreateExpenseOrTripItemService = createBeforeCreateItemService(context);

        // 创建发票分录前置服务
        IInvoiceService beforeCreateInvoiceService = createBeforeCreateInvoiceService(context);

        // 创建新发票分录数据
        IInvoiceService createInvoiceEntryService = createInvoiceEntryService(context, model);

        // 创建明细
        IInvoiceService createExpenseItemService = createExpenseOrTripItemService(context);

        // 创建费用/差旅明细后置服务
        IInvoiceService afterCreateExpenseOrTripItemService = createAfterCreateExpenseOrTripItemService(context);

        // The ordering has consequences. The before-create-item step sits ahead of the
        // before-create-invoice step. Detail rows are created only after the invoice entries, and
        // the after-create step closes the list.
        return Arrays.asList(beforeImportInvoiceService,
                removeDuplicateInvoiceService,
                preHandleResponseService,
                invoiceVoToInvoiceBoService,
                offsetAmountService,
                mappingItemService,
                mergeInvoiceService,
                beforeCreateExpenseOrTripItemService,
                beforeCreateInvoiceService,
                createInvoiceEntryService,
                createExpenseItemService,
                afterCreateExpenseOrTripItemService);
    }

    /**
     * NonautoInvoiceWriteService sets this same flag to false, so the flag is what separates the
     * two flows at context level.
     */
    @Override
    protected void configureContextFlags(InvoiceContext context) {
    	// 智能支持自动映射到明细
        context.setMapExpenseItem(true);
    }

    /**
     * The parent's view update runs first, and only then is automapinvoice disabled, so the
     * disable is not undone by anything the base update does.
     */
    @Override
    protected void afterProcessUpdateView(IFormView view, InvoiceContext context) {
        super.afterProcessUpdateView(view, context);
        view.setEnable(false, "automapinvoice");
    }
}
