package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

/**
 * The base of the mobile import plugins of the new trip reimbursement pages that make trip item rows from the
 * imported invoices. A tap on "addinvoice" or "addinvoice2" opens the invoice cloud's mobile page; the invoices it
 * returns (IMPORT_INVOICE_IN_MOB) go through the chain: before import, remove duplicates, pre-handle, copy to entry
 * rows, offset amounts, map items, merge, before creating the invoice rows, create them, build the trips (where the
 * page builds them from the invoices), create the item rows. The
 * rows go onto the bill of the extended view (getExtView).
 */
public abstract class AbstractImportInvoiceNewForReimMobPlugin extends AbstractImportInvoicePlugin implements InvoiceMobClientInterface {

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    protected String getCloseCallBackKey() {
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
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(getCloseCallBackKey(), getAnotherCloseCallBackKey());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equalsAny(key, getCloseCallBackKey(), getAnotherCloseCallBackKey())) {
            importInvoiceMob(key);
        }
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IDataModel model = getExtView().getModel();
        addProcessServices(
                getBeforeImportInvoiceServiceImpl(invoiceContext),
                getRemoveDuplicateInvoiceServiceImpl(invoiceContext),
                getPreHandleInvoiceServiceImpl(invoiceContext),
                getCopyInvoiceVoToBoServiceImpl(invoiceContext),
                getOffsetInvoiceServiceImpl(invoiceContext),
                getMappingItemImpl(invoiceContext),
                new MergeInvoiceServiceImpl(invoiceContext, getExtView().getEntityId(), model),
                getBeforeCreateInvoiceService(invoiceContext),
                getCreateInvoiceService(invoiceContext),
                getBuildTripAndMatchingInvoiceService(invoiceContext),
                getCreateExpenseOrTripItemService(invoiceContext));
    }

    /** The step matching the invoices to expense items, by the bill's company. */
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new MappingItemWithOrgInvoiceService(invoiceContext, getExtView().getModel().getDataEntity(true));
    }

    /** The invoice cloud's mobile page closed: the invoices it returned are imported and its attachments kept. */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (Objects.equals(event.getActionId(), IMPORT_INVOICE_IN_MOB) && event.getReturnData() instanceof JSONObject) {
            JSONObject returnData = (JSONObject) event.getReturnData();
            SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(returnData.toJSONString(), SimpleXhInvoiceVO.class);
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                    ResManager.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2", "fi-er-formplugin"),
                    String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3", "fi-er-formplugin"),
                            returnData.toJSONString()));
            if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()
                    && !handleXhInvoice(this, simpleXhInvoiceVO, getExtView().getModel())) {
                return;
            }
            InvoicePluginUtils.saveAttachment(this, getView(), simpleXhInvoiceVO.getAttachData());
        }
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
    }
}
