/*
 * Abstract PC import plugin for reimbursement bills that imports invoices without merging them. A
 * toolbar click whose key matches the close-callback key does one of two things. In dev mode with
 * the simulator flag off, it parses a test query result and processes it directly. Otherwise it
 * opens the invoice selection page. processInvoiceVO chains the import services in a fixed order,
 * and the overridable getters below supply the default daily-reimbursement implementations that
 * subclasses may replace.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.NoMergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportInvoiceForReimWithoutMerge extends AbstractImportInvoicePlugin {
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimWithoutMerge.class);


    /**
     * 获取不合并的关闭回调
     * @return
     */
    @Override
    protected String getCloseCallBackKey() {
        IFormView view = getView();
        String entryName = getView().getEntityId();
        // Only daily reimbursement bills look at "specialbill". A value of "B" gives
        // "selectinvoicenomerge1", while any other value, and every other bill type, gives
        // "selectinvoicenomerge".
        if(StringUtils.equals("er_dailyreimbursebill", entryName)){
            boolean isShow = StringUtils.equals("B",(String) view.getModel().getValue("specialbill"));
            return isShow ? "selectinvoicenomerge1" : "selectinvoicenomerge";
        }else{
            return "selectinvoicenomerge";
        }

    }

    /**
     * 扩展视图的默认显示一次发票点击后的查询列表，子类重写
     * @param serialNos
     */
    @Override
    public void showInvoiceList(List<String> serialNos) {
    }

    /**
     * 导入发票
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The item key is compared, ignoring case, with the key for the bill's current state. For
        // example, on a daily bill with specialbill "B", only an item keyed
        // "selectinvoicenomerge1" triggers the import.
        if(StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())) {
            // In dev mode with the PC simulator flag off, the selection page is skipped and the
            // JSON from a QueryBySerialNoAction built with "test" is fed straight into
            // executeProcess.
            if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                QueryBySerialNoAction action = new QueryBySerialNoAction("test");
                String apiReturnJson = action.execute();
                try {
                    List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                    executeProcess(invoiceVOs);
                } catch (Exception e) {
                    log.error(e);
                    getView().showErrorNotification(e.getMessage());
                }
            } else {
                // The clicked key is kept on the plugin before the selection page opens.
                this.setClickKey(itemKey);
                ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
            }
        }
    }

    /**
     * 默认导入发票处理流程
     * @param invoiceContext
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // The model's data entity is handed to the item-mapping service below.
        IDataModel model = getModel();
        //前置处理发票服务类
        IInvoiceService beforeImportServiceImpl = getBeforeImportInvoiceServiceImpl(invoiceContext);
        //去重发票
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        //发票明细项预处理
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        //复制发票信息到发票实体bo
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = getCopyInvoiceVoToBoServiceImpl(invoiceContext);
        //冲销金额
        IInvoiceService offsetAmountInvoiceService = getOffsetInvoiceServiceImpl(invoiceContext);
        //映射费用项目
        IInvoiceService mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceService(invoiceContext, model.getDataEntity(true));
        // The item-mapping and no-merge services are constructed here directly rather than through
        // overridable getters, so subclasses cannot swap them via factory methods. The no-merge
        // service receives the bill's entity id and model.
        IInvoiceService mergeInvoiceServiceImpl = new NoMergeInvoiceServiceImpl(invoiceContext,getView().getEntityId(),getModel());

        //添加发票前处理发票
        IInvoiceService beforeImportInvoiceService = getBeforeCreateInvoiceService(invoiceContext);

        //创建发票
        CreateInvoiceServiceI createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        //创建费用
        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);
        // The services are registered in this order: pre-import, deduplication, item preparation,
        // copying VOs to BOs, amount offset, item mapping, no-merge, before-create, invoice
        // creation, and expense creation. Invoice and expense-entry creation therefore come after
        // deduplication, offset and mapping.
        addProcessServices(
                beforeImportServiceImpl,
                removeDuplicateInvoiceService, addInvoiceItemService,
                copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService,
                mappingExpenseOrTripItemInvoiceService,
                mergeInvoiceServiceImpl,
                beforeImportInvoiceService,
                createInvoiceEntryServiceImpl,
                createExpenseOrTripItemService);

    }
    /**
     * The default creates expense item entries rather than trip item entries.
     */
    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        IInvoiceService createExpenseOrTripItemService = new CreateExpenseItemEntryServiceImpl(invoiceContext);
        return createExpenseOrTripItemService;
    }

    /**
     * The default pre-import service is the daily reimbursement one, bound to this form's model.
     */
    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getModel());
    }

    /**
     * Duplicate removal is bound to this form's model.
     */
    @Override
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    /**
     * Invoice entries are created through this form's model.
     */
    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext, getModel());
    }


}
