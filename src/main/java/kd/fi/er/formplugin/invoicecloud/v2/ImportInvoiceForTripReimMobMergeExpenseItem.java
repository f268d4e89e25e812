/*
 * Mobile invoice import for trip reimbursement in merge mode, where invoices are spread over the
 * rows of this form's "entryentity". The create, mapping and incremental services it supplies are
 * bound to the selected item and the current row index. Clicking "importinvoicemergebyitem" first
 * checks the required trip fields and then sets "editentry" to "4". "invoice_add" is checked in
 * beforeClick and then opens the mobile import. The close callback applies the returned invoices
 * to the parent view's model, and changes to tax or in/out amounts trigger a recalculation.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripEntryEntityServiceImplForMob;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingTripItemForMobImpl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 获取发票，并且分摊到费用/差旅
 * 合并模式
 * </p>
 **/
public class ImportInvoiceForTripReimMobMergeExpenseItem extends AbstractImportInvoiceForReimMobByItemEntry {
    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimMobMergeExpenseItem.class);

    /**
     * Fields that must be non-null before the merge-by-item action proceeds, checked in this
     * order.
     */
    private static final String[] requiredProps = new String[]{
            "from", "to", "startdate", "enddate", "vehicles", "tripexpenseitem"};

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The create service is given the current selection up front, so it works on whatever
        // getSelectedItem returns when the call is made.
        CreateTripItemEntryServiceImpl createExpenseItemEntryServiceImpl = new CreateTripEntryEntityServiceImplForMob(invoiceContext,
                getModel());
        createExpenseItemEntryServiceImpl.setCurSelectedItem(getSelectedItem());
        return createExpenseItemEntryServiceImpl;
    }

    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new MappingTripItemForMobImpl(invoiceContext, getSelectedItem());
    }

    @Override
    protected int getCurrentIndex() {
        return getModel().getEntryCurrentRowIndex("entryentity");
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("importinvoicemergebyitem", "invoice_add");
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, "invoice_add")) {
                importInvoiceMob("invoice_add");
            } else if (StringUtils.equals(key, "importinvoicemergebyitem")) {
                // On the first missing field the user sees a tip and editentry stays unchanged.
                if (!requiredProps(getModel(), requiredProps)) {
                    return;
                }
                getModel().setValue("editentry", "4");
            }
        }
    }

    /**
     * Only null counts as missing, so an empty string passes. Example: "from" is set and "to" is
     * null, so the tip names the display name of "to" and false is returned without checking the
     * rest. The display name is read reflectively through getDisplayName; if that fails, the error
     * is logged and the tip shows the text "null" in its place.
     */
    private boolean requiredProps(IDataModel model, String[] props) {
        for (String propName : props) {
            IDataEntityProperty property = model.getProperty(propName);
            Object propValue = model.getValue(propName);
            if (propValue == null) {
                String displayNameStr = null;
                try {
                    LocaleString displayName = (LocaleString) property.getClass().getMethod("getDisplayName").invoke(property);
                    displayNameStr = displayName.getLocaleValue();
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    log.error(e);
                }
                getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "ImportInvoiceForTripReimMobMergeExpenseItem_0", "fi-er-formplugin", new Object[0]),
                        displayNameStr));
                return false;
            }
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();

        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            // 获取数据处理
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                        ResManager
                                .loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2", "fi-er-formplugin"),
                        String.format(ResManager
                                        .loadKDString("【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3", "fi-er-formplugin"),
                                importInvoiceReturnData.toJSONString()));
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(),
                        SimpleXhInvoiceVO.class);
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // Unlike the single-item form, the invoices go to the direct parent's model. A
                    // failed handleXhInvoice returns early, skipping both the attachment save and
                    // the delete-attachment handling.
                    if (!handleXhInvoice(this, simpleXhInvoiceVO,
                            getView().getParentView().getModel())) {
                        return;
                    }
                }
                InvoicePluginUtils.saveAttachment(this, getView(), simpleXhInvoiceVO.getAttachData());
            } else {
                // 测试用代码
                if (ErStdConfig.isDev()
                        && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                    InvoicePluginUtils.mobTest(this, returnData);
                }
            }
        }
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // The company always comes from this form's own model; the dataEntity argument is not
        // used.
        return (DynamicObject) getModel().getValue("company");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {

        // Only "invoice_add" is checked before the click is processed; other sources pass through
        // unchecked.
        Control cot = (Control) evt.getSource();
        String key = cot.getKey();
        if (StringUtils.equals(key, "invoice_add")) {
            checkInvoiceImport(evt, key);
        }


    }

    @Override
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index) {
        // The index argument is ignored; the service receives this form's model and a true flag.
        return new IncrementalMergeExpenseOrTripItemInvoiceServiceImp(invoiceContext, getModel(), true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is used, so its row index and parent row index decide
        // which row is recalculated.
        switch (name) {
            case "taxamount":
                //税额变化时更新金额
                AmountChangeUtil.updateInOutAmount(this.getModel(), valueSet[0].getRowIndex(),
                        valueSet[0].getParentRowIndex(), ChangeField.TAX_AMOUNT);
                break;
            case "iteminoutamount":
                //刷新发票抵用及剩余金额
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(getView(), valueSet[0].getRowIndex(),
                        valueSet[0].getParentRowIndex());
                break;
            default:
                break;
        }
    }

    @Override
    protected String getClickKey() {
        return "invoice_add";
    }
}
