/*
 * Lets a mobile trip-reimbursement grid import invoices from the invoice cloud and merge them into
 * the trip item row the user has selected. One of two mode buttons first stores its key in the
 * page cache and sets editentry to "4". A later tap on invoice_add reads that cached key back and
 * starts the import. beforeClick runs the import check only in merge-by-item mode. The returned
 * JSON is bound to SimpleXhInvoiceVO and handed to handleXhInvoice, after which reimbursement and
 * pay amounts are recalculated and the invoice label is refreshed.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimMobByItemEntry;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForTripReimGridMobMergePlugIn extends AbstractImportInvoiceForReimMobByItemEntry {

    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimGridMobMergePlugIn.class);

    /**
     * 设置发票明细service
     * @param invoiceContext
     * @return
     */
    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The entry service is bound to the selected row. Calling getSelectedItem here can also
        // give an unsaved row a new id before the service sees it.
        CreateTripItemEntryServiceImpl invoiceExpenseEntryService = new CreateTripItemEntryServiceImpl(invoiceContext);
        invoiceExpenseEntryService.setCurSelectedItem(getSelectedItem()); //设置当前选中行
        return invoiceExpenseEntryService;
    }


    /**
     * 通知界面
     * @return
     */
    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds invoice_add and the two mode buttons on top of the base listeners so that click and
        // beforeClick receive taps on them.
        addClickListeners("invoice_add", "importinvoicemergebyitem", "importinvoiceallforone");
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        super.loadAfterProcessUpdateData(context);
        // 金额变更后重新计算单据金额
        AmountChangeUtil.recalcReimburseAmountField(getView(), this.getModel(), true);
        AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), (String)this.getModel().getValue("loanchecktype"));
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        InvoicePluginUtils.updateInvoiceLabel(getView());
    }


    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, "invoice_add")){
                // The key is null if neither mode button has been tapped in this page session; it
                // is passed on unchanged.
                String clickKey = (String) this.getPageCache().get("invoice.ClickKey");
                importInvoiceMob(clickKey);
            } else if (StringUtils.equals(key, "importinvoicemergebyitem") ||
                    StringUtils.equals(key, "importinvoiceallforone")) {
                // The chosen mode is cached so that the later invoice_add tap, which arrives as a
                // separate event, knows which import style to use.
                this.getPageCache().put("invoice.ClickKey", key);
                getModel().setValue("editentry", "4");
            }
        }
    }


    /**
     * 处理发票云 h5页面的返回信息
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Callbacks with any other action id skip parsing and go straight to the shared attachment
        // handling below.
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
                    // A false result returns early, so handleDeleteAttachment is skipped for that
                    // callback. A null or empty invoice list skips this call entirely.
                    if(!handleXhInvoice(this,simpleXhInvoiceVO, this.getView().getModel())) {
                        return;
                    }
                }
            } else if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                // 模拟发票云回退的数据
                InvoicePluginUtils.mobTest(this,returnData);
            }
        }
        // Reached for every callback except one where handleXhInvoice returned false.
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<ClosedCallBackEvent>(event)); //统一处理一些回调
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {

        // The event source is cast without a type check, so every source reaching this method is
        // assumed to be a Control.
        Control cot = (Control) evt.getSource();
        String key = cot.getKey();//控制器标识
        if (StringUtils.equals(key, "invoice_add")) {
            String clickKey = (String) this.getPageCache().get("invoice.ClickKey");
            // The comparison ignores case. In importinvoiceallforone mode, or when no mode is
            // cached, the import is not checked before the click proceeds.
            if ("importinvoicemergebyitem".equalsIgnoreCase(clickKey)) {
                checkInvoiceImport(evt,key);
            }
        }
    }

    @Override
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index) {
        // The index argument is ignored, and the same merge service is built every time with the
        // current model and a true flag.
        return new IncrementalMergeExpenseOrTripItemInvoiceServiceImp(invoiceContext, this.getModel(), true);
    }

    @Override
    protected int getCurrentIndex() {
        // This returns the current row of the trip item entry only, not of the parent trip entry.
        return getModel().getEntryCurrentRowIndex("entryentity");
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    @Override
    protected DynamicObject getSelectedItem() {
        // Trip items are nested under trip rows, so both current indexes are needed to address the
        // child row. The child index comes first and the parent index is passed last.
        int tripRowIndex = getModel().getEntryCurrentRowIndex("tripentry");
        int tripItemRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject curSelectedItem = (DynamicObject) getModel().getEntryRowEntity("entryentity", tripItemRowIndex, tripRowIndex);//当前行数据
        // A primary key of 0 marks a row that has not been given an id yet.
        if(((Long)curSelectedItem.getPkValue()).longValue() == 0L){
            // A new long id is generated from the view's entity id and written into the row, so
            // the row has a non-zero id once it is returned.
            Long entryId = ORM.create().genLongId(getView().getEntityId());
            curSelectedItem.set("id",entryId);
        }
        return curSelectedItem;
    }
}
