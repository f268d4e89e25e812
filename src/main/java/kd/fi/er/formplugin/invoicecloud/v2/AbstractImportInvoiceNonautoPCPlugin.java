/*
 * Base PC plugin for importing invoices without creating expense items. The toolbar item matching
 * getClickKey takes one of two paths. In a dev environment with the PC simulator off, it queries a
 * fixed test serial number and processes the parsed invoices directly. Otherwise it records the
 * key and opens the invoice cloud selection page. Imported invoices then run through the six-step
 * service chain in processInvoiceVO. Row clicks on the expense grids are routed to this plugin,
 * and checkIsAllowMapTripOrExpenseEntry limits a relation to one invoice type when that setting is
 * on.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.bizinterface.common.billingpool.IBillingPoolService;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportInvoiceNonautoPCPlugin extends AbstractImportInvoiceNonautoPlugin implements InvoicePcClientInterface, RowClickEventListener, IBillingPoolService {

    private static final Log log = LogFactory.getLog(AbstractImportInvoiceNonautoPCPlugin.class);

    /**
     * 注册监听事件
     *
     * @param e 事件
     */
    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        // The parent listeners are registered first; this class then adds its own button, toolbar
        // and grid listeners.
        super.registerListener(e);
        this.addClickListeners(new String[]{"mapinvoice"});
        this.addItemClickListeners("advcontoolbarap22");
        this.addItemClickListeners("advcontoolbarap31");

        // A form may lack either grid, so each one is looked up and registered only when it is
        // present.
        if (this.getView().getControl("entryentity") != null) {
            AbstractGrid expenseEntryGrid = (AbstractGrid) this.getView().getControl("entryentity");
            expenseEntryGrid.addRowClickListener(this);
        }

        if (this.getView().getControl("expenseentryentity") != null) {
            AbstractGrid expenseEntryGrid = (AbstractGrid) this.getView().getControl("expenseentryentity");
            expenseEntryGrid.addRowClickListener(this);
        }
    }

    /**
     * 控件项点击处理事件
     * @param evt 事件对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Compared case-insensitively against 'importnotcreateitem'; other toolbar items are
        // ignored.
        if (StringUtils.equalsIgnoreCase(itemKey, this.getClickKey())){

            // 开发环境且未开启模拟器时，按测试流水号查询发票数据
            if (!ErStdConfig.isUnitTest() && ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                QueryBySerialNoAction action = new QueryBySerialNoAction("test");
                String apiReturnJson = action.execute();
                try {
                    List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                    // Parse failures are only logged, so no invoices are processed and the user
                    // sees no message.
                    this.executeProcess(invoiceVOs);
                } catch (InvoiceCloudException e) {
                    log.error(e);
                }
            } else {
                // The triggering item is recorded before the selection page opens.
                this.setClickKey(itemKey);
                // 打开发票云选择页面
                ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
            }
        }
    }

    /**
     * 反改造后关闭回调方法标识
     *
     * @return 标识
     */
    @Override
    protected String getCloseCallBackKey() {
        return "importnotcreateitem";
    }

    /**
     * 反改造后关闭回调方法标识
     *
     * @return 标识
     */
    @Override
    protected String getAnotherCloseCallBackKey() {
        return "importbilling";
    }

    /**
     * 获取触发导入发票的控件标识
     *
     * @return 标识
     */
    @Override
    protected String getClickKey() {
        return "importnotcreateitem";
    }

    /**
     * 保存按钮标识
     *
     * @param itemKey 按钮标识
     */
    private void putClickKeyInCache(String itemKey) {
        // Only 'importbilling' is stored under 'clickKey'. Any other key removes the entry, so a
        // value left by an earlier click does not remain.
        if (StringUtils.equals(itemKey, this.getAnotherCloseCallBackKey())) {
            this.getPageCache().put("clickKey", itemKey);
        } else {
            this.getPageCache().remove("clickKey");
        }
    }

    /**
     * 是否需要关联报销单明细-关联时PC端不处理，设置为false
     * 导入发票自动映射费用并补充发票设置
     *
     * @return true：设置了自动映射费用并且补充发票 false：反之
     */
    @Override
    protected boolean isInvoiceMapExpenseItem() {
        // Always false: the PC side does not map invoices to expense items when relating.
        return false;
    }

    /**
     * 导入发票后的处理流程
     *
     * @param invoiceContext 发票所有的上下文，包含发票和单据。与模型相关的处理，运行这里添加。
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {

        // 去重service
        IInvoiceService filterInvoiceServiceImpl = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);

        // 预处理service
        IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
        
        // InvoiceVO转成RecordSetInvoiceEntryBo Service
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = this.getCopyInvoiceVoToBoServiceImpl(invoiceContext);

        // 处理抵减金额service
        IInvoiceService offsetAmountInvoiceService = this.getOffsetInvoiceServiceImpl(invoiceContext);

        // 创建InvoiceEntry前service
        IInvoiceService beforeImportInvoiceService = this.getBeforeCreateInvoiceService(invoiceContext);

        // 创建InvoiceEntry Service
        CreateInvoiceServiceI createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);

        // Services are registered in argument order: duplicate removal, pre-handling, copying to
        // entries, offset amounts, the before-create step, and entry creation last.
        this.addProcessServices(filterInvoiceServiceImpl,
                addInvoiceItemService,
                copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService,
                beforeImportInvoiceService,
                createInvoiceEntryServiceImpl);
    }

    /**
     * 校验所选发票是否为同一发票类型
     *
     * @param invoiceEntryIds 发票分录id
     * @return 是否允许关联
     */
    protected boolean checkIsAllowMapTripOrExpenseEntry(List<Long> invoiceEntryIds) {
        boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
        // With the setting off, any mix of invoice types may be related.
        if(!isMustSameType) return true;
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        // With no invoice rows there is nothing to compare, so relating is allowed.
        if(invoiceEntryDOs.isEmpty()) return true;
        // Counts the distinct 'invoicetype' values among rows whose key is in invoiceEntryIds. For
        // example, selected rows typed A, A, B give 2, so relating is refused; A, A give 1. Ids
        // that match no row are ignored, and if none match the count is 0 and relating is allowed.
        long invoiceTypeCount =
            invoiceEntryDOs.stream().filter(entry -> invoiceEntryIds.contains(ErCommonUtils.getPk(entry)))
                .map(entry -> entry.getString("invoicetype")).distinct().count();
        return invoiceTypeCount <= 1;
    }
}
