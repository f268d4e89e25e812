/*
 * Base mobile plugin for bills where invoices are imported and then related by hand to expense or
 * trip entries. Clicking 'relateimportlabelap' starts an invoice import. Clicking 'relatelabelap'
 * validates the bill, gives unsaved rows ids and opens a floating relate form whose id the
 * subclass supplies. Imported invoices pass the check hook and then a six-step service chain, and
 * the mobile close callback logs and handles the returned invoices and attachments. Deleting
 * invoice, expense or trip rows while automatic mapping is off clears the stale links between
 * expense and invoice entries.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportInvoiceNonautoMobPlugin extends AbstractImportInvoiceNonautoPlugin implements InvoiceMobClientInterface {

    private static final Log log = LogFactory.getLog(AbstractImportInvoiceNonautoMobPlugin.class);

    @Override
    protected boolean isInvoiceMapExpenseItem() {
        // Always false: on this page invoices are related by hand through the relate form.
        return false;
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {

        // 去重service
        IInvoiceService removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);

        // check runs after the duplicate-removal service is obtained. Returning true leaves the
        // method before any service is registered, so nothing is imported.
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

        // Services are registered in argument order, with a before-create step just ahead of entry
        // creation.
        this.addProcessServices(removeDuplicateInvoiceService,
                addInvoiceItemService,
                copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService,
                beforeImportInvoiceService,
                createInvoiceEntryServiceImpl);
    }

    /**
     * 删除分录行之后的结果
     *
     * @param e 事件
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e){
        // Row deletions and whole-entry deletions both go to afterDelete, keyed by the entry's
        // property name.
        String name= e.getEntryProp().getName();
        afterDelete(name);
    }

    /**
     * 删除分录之后的结果
     * @param e 事件
     */
    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e){
        String name = e.getEntryProp().getName();
        afterDelete(name);
    }

    /**
     * 处理当属性值发生变化时，触发相应的操作或事件。
     *
     * @param e 事件参数，包含有关事件的信息，如事件类型、属性名和属性值等。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("automapinvoice".equals(key)) { //自动关联发票
            // Only the first change in the change set is read. Switching automatic mapping on
            // resets 'needsuppleinvoice' to '0'; switching it off leaves that field unchanged.
            Object automapinvoice = e.getChangeSet()[0].getNewValue();
            if (Boolean.parseBoolean(automapinvoice.toString())) {
                this.getModel().setValue("needsuppleinvoice", "0");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Refreshes whether 'automapinvoice' can be edited once data is bound; afterDelete does
        // the same when invoice rows are removed.
        InvoiceUtils.updateAutomapinvoiceEnable(getView(), "automapinvoice");
    }

    /**
     * 导入发票人工校验
     *
     * @param invoiceContext 发票上下文
     * @return true:中断处理流程, false:继续处理流程
     */
    protected boolean check(InvoiceContext invoiceContext) {
        // The default never aborts; subclasses override it to veto an import before any service is
        // registered.
        return false;
    }

    /**
     * 注册监听事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        // These are the two label keys that click handles.
        this.addClickListeners(new String[]{"relateimportlabelap", "relatelabelap"});
    }

    /**
     * 点击事件
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            switch (key){
                case "relatelabelap":{
                    // A non-empty message from the subclass means the bill is not ready to relate.
                    // The message is shown and the relate form is not opened.
                    String checkEntryEmptyMsg = this.checkEntryExistBeforeRelate();
                    if(StringUtils.isNotEmpty(checkEntryEmptyMsg)){
                        this.getView().showTipNotification(checkEntryEmptyMsg);
                        return;
                    }
                    // Relating needs at least one imported invoice row.
                    if(!this.checkBeforeRelate("invoiceentry")){
                        this.getView().showTipNotification(ResManager.loadKDString("请先导入发票。", "ErNoAutoMapMobPlugin_1", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                    // Ids are assigned before the form opens, so every invoice row has a real
                    // primary key even if it has not been saved yet.
                    this.setBillEntryid();
                    this.setEntryid("invoiceentry");
                    MobileFormShowParameter showParameter = new MobileFormShowParameter();
                    showParameter.setFormId(this.getRelateFormId());
                    showParameter.getOpenStyle().setShowType(ShowType.Floating);
                    // The callback is keyed by the relate form id, so the close callback arrives
                    // with that id as its action id.
                    showParameter.setCloseCallBack(new CloseCallBack(this, this.getRelateFormId()));
                    this.getView().showForm(showParameter);
                    break;
                }
                case "relateimportlabelap":
                    this.importInvoiceMob(key);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {}

    protected boolean checkBeforeRelate(String entry){
        // Returns true when the named entry has at least one row; an empty entry gives false.
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        if(collection.size()>0){
            return true;
        }
        return false;
    }

    /**
     * 关闭页面后获取自定义事件
     *
     * @param event 自定义事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Same flow as the mobile import callback: the parent callback runs, then the
        // 'IMPORT_INVOICE_IN_MOB' result is handled, then unlinked attachments are cleaned up for
        // every action id.
        super.closedCallBack(event);

        String actionId = event.getActionId();
        // 定义一个关键字，表示关闭页面回调自定义事件返回的关键字
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            // 获取关闭页面回调时返回的数据
            Object returnData = event.getReturnData();
            // 判断返回的数据是否为 JSONObject 类型
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject)returnData;
                SimpleXhInvoiceVO simpleXhInvoiceVO =
                        JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
                        "",
                        ResManager.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2", "fi-er-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3", "fi-er-formplugin", new Object[0]), importInvoiceReturnData.toJSONString()));

                // An early return happens only when invoice data is present and handleXhInvoice
                // returns false; it skips both attachment saving and attachment cleanup.
                if(simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty() && !handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())){
                    return;
                }
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
            } else {
                //测试使用
                if(ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                    // Non-JSON data reaches the simulator only in dev with the mobile simulator
                    // enabled.
                    InvoicePluginUtils.mobTest(this, returnData);
                }
            }
        }

        //如果是上传附件，关闭窗口时需要删除未关联的附件
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    protected String getCloseCallBackKey() {
        // The close callback key and the click key are the same label, so an import started from
        // that label comes back under the same key.
        return "relateimportlabelap";
    }


    @Override
    protected String getClickKey() {
        return "relateimportlabelap";
    }

    // 关联单据之前需要校验分录是否存在
    protected abstract String checkEntryExistBeforeRelate();
    // 关联单据之前设置单据分录id
    protected abstract void setBillEntryid();
    // 为主键尚未生成的分录行生成id
    protected void setEntryid(String entry) {
        // The generated ids are scoped to '<view entity id>.<entry>'. For an entry 'invoiceentry'
        // on form entity X, that is 'X.invoiceentry'.
        DynamicObjectCollection collection =this.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        String entity = this.getView().getEntityId() + "." + entry;
        collection.forEach(m ->{
            Long entryId = (Long) m.getPkValue();
            // A primary key of 0 marks a row with no id yet; only such rows get a newly generated
            // id, and rows that already have one keep it.
            if(Objects.equals(entryId, 0L)){
                entryId = ORM.create().genLongId(entity);
                m.set("id", entryId);
            }
        });
    }
    // 设置关联单据页面
    protected abstract String getRelateFormId();

    private void afterDelete(String name) {
        // The name check is case-insensitive here but case-sensitive in the list check below.
        if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
            InvoiceUtils.updateAutomapinvoiceEnable(getView(), "automapinvoice");
        }
        boolean automapinvoice = false;
        // 判断模型中是否存在自动关联发票属性，并获取其值
        if (getModel().getProperty("automapinvoice") != null) {
            automapinvoice = (Boolean)getModel().getValue("automapinvoice");
        }
        // Cleanup runs only for the three listed entry names and only when automatic mapping is
        // off. The bill's entity type chooses which bill kind is passed; any other bill type does
        // nothing.
        if (Arrays.asList("invoiceentry","expenseentryentity","tripentry").contains(name) && !automapinvoice) {
            String entityId = getModel().getDataEntityType().getName();
            if (ErEntityTypeUtils.isDailyReimburseBill(entityId))
                RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView(), BillOfInvoice.DailyReimburseBill);
            else if (ErEntityTypeUtils.isPublicReimburseBill(entityId))
                RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView(), BillOfInvoice.DailyReimburseBill);
            else if (ErEntityTypeUtils.isTripReimburseBill(entityId))
                RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView(), BillOfInvoice.TripReimburseBill);
        }
    }
}
