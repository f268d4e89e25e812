/*
 * Base mobile plugin for importing invoices when expense items are not mapped automatically. A
 * click on 'addinvoice' or 'addinvoice2' starts importInvoiceMob. When the invoice cloud mobile
 * page closes with action 'IMPORT_INVOICE_IN_MOB', the returned JSON is logged, any invoice data
 * goes to handleXhInvoice, and the attachments are saved. processInvoiceVO registers a fixed
 * five-step service chain that ends with creating invoice entries. Whether an import counts as a
 * supplement is read from the page cache key 'supplementinvoice', which must hold the string
 * 'true' beforehand.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportInvoiceNewNonautoMobPlugin extends AbstractImportInvoiceNonautoPlugin implements InvoiceMobClientInterface {
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceNewNonautoMobPlugin.class);

    @Override
    public String getCustomeEventName() {
        // The same event name is returned by the other mobile base plugins shown here.
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    protected String getCloseCallBackKey() {
        // This key and the one below are the only control keys that click accepts, so changing
        // either changes which buttons start an import.
        return "addinvoice";
    }

    @Override
    protected String getAnotherCloseCallBackKey() {
        return "addinvoice2";
    }

    @Override
    protected String getClickKey() {
        return "addinvoice";
    }

    @Override
    protected boolean isInvoiceMapExpenseItem() {
        // Always false, so imported invoices are never mapped to expense items on this page.
        return false;
    }

    @Override
    protected boolean isInvoiceSupplement() {
        // Only the exact string 'true' counts; a missing cache key gives null, which yields false.
        return "true".equals(this.getPageCache().get("supplementinvoice"));
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {

        // 去重service
        IInvoiceService removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        // 预处理service
        IInvoiceService preHandleInvoiceService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
        // InvoiceVO转成RecordSetInvoiceEntryBo Service
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = this.getCopyInvoiceVoToBoServiceImpl(invoiceContext);
        // 处理抵减金额service
        IInvoiceService offsetAmountInvoiceService = this.getOffsetInvoiceServiceImpl(invoiceContext);
        // 创建InvoiceEntry Service
        IInvoiceService createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);

        // Services are registered in argument order. Duplicates are removed before any conversion,
        // and entries are created last, after offset amounts are applied; this chain has no check
        // hook and no before-create step.
        this.addProcessServices(removeDuplicateInvoiceService,
                preHandleInvoiceService,
                copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService,
                createInvoiceEntryServiceImpl);
    }

    /**
     * 控件点击处理事件
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        // Clicks on any other key are ignored; the clicked key is passed on so the import knows
        // which of the two buttons started it.
        if(StringUtils.equalsAny(key, getCloseCallBackKey(), getAnotherCloseCallBackKey())){
            this.importInvoiceMob(key);
        }

    }

    /**
     * 关闭页面后获取自定义事件
     *
     * @param event 自定义事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The parent callback runs first, for every action id, before the mobile import result is
        // looked at.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // 定义一个关键字，表示关闭页面回调自定义事件返回的关键字
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            // 获取关闭页面回调时返回的数据
            Object returnData = event.getReturnData();
            // 判断返回的数据是否为 JSONObject 类型
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject)returnData;
                // The JSON is serialized again and parsed into SimpleXhInvoiceVO so that its
                // invoice data and attachment data can be read as typed fields.
                SimpleXhInvoiceVO simpleXhInvoiceVO =
                        JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
                        "",
                        ResManager.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2", "fi-er-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3", "fi-er-formplugin", new Object[0]), importInvoiceReturnData.toJSONString()));

                // The callback returns early only when invoice data is present and handleXhInvoice
                // returns false; that skips saving attachments and the attachment cleanup at the
                // end. A null or empty invoice list goes straight to saving attachments.
                if(simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty() && !handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())){
                    return;
                }
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
            } else {
                //测试使用
                if(ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                    // Return data that is not JSON is used only by the mobile simulator, in a dev
                    // environment with the simulator switched on; otherwise it is ignored.
                    InvoicePluginUtils.mobTest(this, returnData);
                }
            }
        }

        //如果是上传附件，关闭窗口时需要删除未关联的附件
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
    }

}
