/*
 * Lets a mobile trip-reimbursement grid import invoices from the invoice cloud into the trip item
 * entry (entryentity), which is nested under tripentry. A tap on btn_add_invoice starts
 * importInvoiceMob. The base flow uses TripRemoveSameItemServiceImpl before creating items and
 * CreateTripItemEntryServiceImpl to create them. After a load, amounts are recalculated, the
 * invoice label is updated and entryPageRule shows or hides the entry edit labels. closedCallBack
 * parses the cloud's return data, passes invoices to handleXhInvoice and saves the returned
 * attachments. showInvoiceList opens the given serial numbers in the mini program using the cost
 * company's invoice cloud configuration.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForTripReimGridMobPlugin  extends AbstractImportInvoiceForReimMobPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimGridMobPlugin.class);
    /**
     * The child entry that holds trip items; it is also returned by getItemEntryEntityKey.
     */
    private static final String TRIP_ITEM_ENTRY = "entryentity";
    private static final String TRIP_ENTRY = "tripentry";
    /**
     * These labels are shown only while the item entry has rows; see entryPageRule.
     */
    private static final String LAB_ENTRY_DELETE            = "lab_entry_delete"; //删除分录
    private static final String LAB_ENTRY_DONE              = "lab_entry_done"; //完成编辑


    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        super.loadAfterProcessUpdateData(context);
        // 金额变更后重新计算单据金额
        AmountChangeUtil.recalcReimburseAmountField(getView(), this.getModel(), false);
        AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), (String)this.getModel().getValue("loanchecktype"));

    }


    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        InvoicePluginUtils.updateInvoiceLabel(getView());
        // This runs after every load so the delete and done labels match the row count just
        // produced.
        entryPageRule();
    }


    /**
     * 分录控制分录界面隐藏显示
     */
    protected void entryPageRule() {
        // Despite its name, this holds the number of trip item rows, not a row index.
        int index = this.getModel().getEntryRowCount(TRIP_ITEM_ENTRY);
        if (index == 0) { //分录明细是空的
            // With no rows left, editentry is reset to "0" and both labels are hidden. Any row
            // count above zero shows them again.
            this.getModel().setValue("editentry", "0");
            this.getView().setVisible(Boolean.FALSE, new String[] { LAB_ENTRY_DELETE,LAB_ENTRY_DONE});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { LAB_ENTRY_DELETE,LAB_ENTRY_DONE});
        }
    }

    /**
     * 获取发票入库的service
     * @param invoiceContext
     * @return
     */
    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The service gets no selected row here, in contrast with the merge plugin.
        CreateTripItemEntryServiceImpl createTripItemEntryServiceImpl = new CreateTripItemEntryServiceImpl(invoiceContext);
        return createTripItemEntryServiceImpl;
    }

    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        // This runs before item creation, giving the base flow a trip-specific step ahead of
        // CreateTripItemEntryServiceImpl.
        return new TripRemoveSameItemServiceImpl(invoiceContext);
    }

    @Override
    public boolean isPc() {
        return false;
    }

    /**
     * 通知界面
     * @return
     */
    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    /**
     * 删除数据刷新界面
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, this.getItemEntryEntityKey())) {
            // Only the first deleted index is used. Every row from there to the end is redrawn,
            // because those rows moved up. For example, deleting index 1 of 4 rows leaves 3, so
            // indexes 1 and 2 are refreshed.
            int rowIndex = e.getRowIndexs()[0];
            int size = this.getModel().getEntryRowCount(this.getItemEntryEntityKey());
            for (int i = rowIndex; i < size; ++i) {
                this.getView().updateView(this.getItemEntryEntityKey(), i);
            }
        }
    }

    /**
     * 绑定数据
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // This is done after the base binding, on every bind, so the client-side check-back is
        // registered each time the page data is bound.
        ShowInvoiceCloudPageUtil.registCheckback(this); //客户端注册，
    }

    /**
     * 注册绑定事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_add_invoice"); //添加按钮事件
    }


    /**
     * 导入发票
     */
    @Override
    public void click(EventObject evt) {
        // The base click handling runs first. This override only adds the btn_add_invoice case,
        // compared without regard to case.
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if("btn_add_invoice".equalsIgnoreCase(key)){
                importInvoiceMob(key);
            }
        }
    }


    @Override
    protected String getItemEntryEntityKey() {
        return TRIP_ITEM_ENTRY;
    }


    /**
     * 在小程序中展示发票列表
     * @param serialNos
     */
    @Override
    public void showInvoiceList(final List<String> serialNos) {
        // A null or empty list returns without reading the configuration or opening anything.
        if(serialNos == null || serialNos.isEmpty()){
            return;
        }
        //获取缓存配置
        final InvoiceCloudCfgBO config = (InvoiceCloudCfgBO)KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO()));
        ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config,serialNos);
    }

    @Override
    protected void processWhenInvoiceIsEnable() {
        // 移动端未启用时隐藏导入发票区域
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()
                && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloudInMob()) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "flex_importinvoice" });
        }
    }

    /**
     * Nothing is done when the invoice cloud is disabled.
     */
    @Override
    protected void processWhenInvoiceIsDisable() {

    }

    /**
     * 处理发票云 h5页面的返回信息
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Other action ids skip parsing and go straight to the shared attachment handling at the
        // end.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,"",ResManager.loadKDString("【发票云】发票云移动端返回",
                        "ImportInvoice_2", "fi-er-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s",
                                        "ImportInvoice_3", "fi-er-formplugin", new Object[0]), importInvoiceReturnData.toJSONString()));
                // The JSON is serialised and parsed again to bind it to the typed invoice object.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // A false result returns before attachments are saved and before
                    // handleDeleteAttachment runs.
                    if(!handleXhInvoice(this,simpleXhInvoiceVO, this.getModel())) {
                        return;
                    }
                }
                // This is reached even when the invoice list is null or empty, so returned
                // attachments are still saved in that case.
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData()); //保存附件
            } else if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                // 模拟发票云回退的数据
                InvoicePluginUtils.mobTest(this,returnData);
            }
        }
        // Runs for every callback unless handleXhInvoice returned false above.
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<ClosedCallBackEvent>(event)); //统一处理一些回调
    }

    @Override
    protected String getClickKey() {
        // Reports btn_add_invoice as the click key, the same key that click passes to
        // importInvoiceMob.
        return "btn_add_invoice";
    }
}
