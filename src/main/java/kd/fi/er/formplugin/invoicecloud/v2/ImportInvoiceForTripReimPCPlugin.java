/*
 * Adapts the shared invoice-import plugin to the trip reimbursement form, where item rows sit
 * under each trip row rather than at the top level. Through overrides it gives the base plugin the
 * services for the before, create and after steps of building item entries. It also blocks the
 * import click while no trip row exists and applies invoice deltas to the matching nested item
 * row. After data binding it sets the isshowinvoiceentry flag from a company parameter. When
 * iscurrency is on, it also locks that field once any item came from the invoice cloud with an
 * invoice number.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AfterCreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.TripCardInvoiceCurrencyValidator;

public class ImportInvoiceForTripReimPCPlugin  extends AbstractImportInvoiceForReimPCPlugin {
    
    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimPCPlugin.class);

    /**
     * Child entry of each trip row that holds the item rows. editExpenseOrTripItemEntry and
     * afterBindData use the same key as a literal, so renaming it means changing all of those
     * places.
     */
    private final String TRIP_ITEM_ENTRY = "entryentity";

    private final String TRIP_ENTRY = "tripentry";

    

    /**
     * Each step gets a new service bound to the given context, and this plugin keeps no service
     * instance between imports.
     */
    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        return new TripRemoveSameItemServiceImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateTripItemEntryServiceImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // Unlike the other two services, this one also receives the view, so it can act on the
        // form after entries are created.
        return new AfterCreateTripItemEntryServiceImpl(this.getView(),invoiceContext);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the item whose key equals getCloseCallBackKey() is checked, and the base handling
        // has already run by this point.
        if(org.apache.commons.lang3.StringUtils.equals(itemKey, getCloseCallBackKey())){
            int tripEntryCount = this.getModel().getEntryRowCount(TRIP_ENTRY);
            // Item rows live under trip rows, so with zero trip rows the click is cancelled with a
            // tip and nothing further runs.
            if(tripEntryCount < 1){
                this.getView().showTipNotification(ResManager.loadKDString("请先添加行程，再导入发票。", "ImportInvoiceForTripReimPCPlugin_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }
    

    @Override
    protected String getItemEntryEntityKey() {
        return TRIP_ITEM_ENTRY;
    }

    /**
     * Scans every trip row and its item rows for the row whose primary key equals
     * expenseItemEntryId. It adds the bean's deltas to that row's four amount fields and
     * overwrites its invoice number and code. It stops at the first match, and leaves the model
     * unchanged when no row matches.
     */
    @Override
    protected void editExpenseOrTripItemEntry(long expenseItemEntryId,
            AbstractImportInvoiceForReimPCPlugin.InvoiceEditItemBean invoiceEditItemBean) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
        for(int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++){
            DynamicObject tripEntry = (DynamicObject)tripEntrys.get(tripIndex);
            // Makes this trip row current before its child rows are read or written.
            model.setEntryCurrentRowIndex("tripentry", tripIndex);
            DynamicObjectCollection itemEntrys = tripEntry.getDynamicObjectCollection("entryentity");
            for(int itemIndex = 0; itemIndex < itemEntrys.size(); itemIndex++){
                DynamicObject itemEntry = (DynamicObject)itemEntrys.get(itemIndex);
                // The long argument is boxed to Long, so a match needs the row's key to be a Long
                // of the same value.
                if(java.util.Objects.equals(expenseItemEntryId, itemEntry.getPkValue())){
                    log.info("修改第" + (tripIndex + 1) + "行行程, 第" + (itemIndex + 1) + "行差旅项目数据");
                    // Values are addressed by item row index and then parent trip row index. A
                    // null in any of these four fields makes the add below throw.
                    BigDecimal reimAmount = (BigDecimal)model.getValue("orientryamount", itemIndex, tripIndex);//预计报销金额
                    BigDecimal airportConstructionFeeAmount = (BigDecimal)model.getValue("airportconstructionfee",itemIndex, tripIndex);//机建费
                    BigDecimal taxAmount = (BigDecimal)model.getValue("taxamount", itemIndex, tripIndex);
                    BigDecimal excludedAmount = (BigDecimal)model.getValue("notaxamount", itemIndex, tripIndex);

                    // Deltas are added, not assigned. An amount of 100 with a delta of -20 becomes
                    // 80, and repeated edits accumulate.
                    model.setValue("orientryamount", reimAmount.add(invoiceEditItemBean.getDeltaTotalAmount()), itemIndex, tripIndex);    
                    model.setValue("airportconstructionfee", airportConstructionFeeAmount.add(invoiceEditItemBean.getDeltaAirportConstructionFee()), itemIndex, tripIndex);    
                    model.setValue("taxamount", taxAmount.add(invoiceEditItemBean.getDeltaTaxAmount()), itemIndex, tripIndex);  
                    model.setValue("notaxamount", excludedAmount.add(invoiceEditItemBean.getDeltaExcludeTaxAmount()), itemIndex, tripIndex);  
                    model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceEditItemBean.getInvoiceNo()), itemIndex, tripIndex);
                    // The invoice code is written to the invoicelink field after passing through
                    // the InvoiceUtils limiting helper.
                    model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceEditItemBean.getInvoiceCode()), itemIndex, tripIndex);
                    return;
                }
            }
        }
    }

    @Override
    protected void processWhenInvoiceIsDisable() {
        super.processWhenInvoiceIsDisable();
        // The viewinvoice control is hidden while invoice handling is disabled, and the enable
        // path below shows it again.
        this.getView().setVisible(Boolean.FALSE, new String[] { "viewinvoice" });
    }

    @Override
    protected void processWhenInvoiceIsEnable() {
        super.processWhenInvoiceIsEnable();
        this.getView().setVisible(Boolean.TRUE, new String[] { "viewinvoice" });
    }
    /**
     * Reads isusedmonthlyinvoiceentry for the form's company and stores true only when the value
     * is 1. With no company, the flag stays false.
     */
    protected void showInvoiceEntry(){
        // 查看公司参数是否启用月度发票分录，1是0否
        boolean isShow = false;
        DynamicObject companyDO = (DynamicObject)this.getModel().getValue("company");
        Long companyId = null;
        if(companyDO != null){
            companyId = (Long)companyDO.getPkValue();
            int showInvoiceEntry = SystemParamterUtil.getloancheckparam(companyId, "isusedmonthlyinvoiceentry");
            isShow = (showInvoiceEntry == 1);
        }

        ErCommonUtils.setValueWithoutDBField(getModel(),"isshowinvoiceentry", isShow);
        
            
    }
    /**
     * Runs base binding, then the flag refresh, then the currency lock. iscurrency is unboxed, so
     * a null value there throws.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showInvoiceEntry();
        if (!(Boolean)this.getModel().getValue("iscurrency")){
            return;
        }
        boolean enable = true;
        DynamicObjectCollection tripColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        // enable becomes false as soon as one trip holds an item from the invoice cloud with a
        // non-blank invoice number. The break stops a later trip without such items from setting
        // it back to true.
        for (DynamicObject trip : tripColl) {
            enable = !trip.getDynamicObjectCollection("entryentity").stream().anyMatch(invoiceItem -> org.apache.commons.lang3.StringUtils.equals(kd.fi.er.business.invoicecloud.ItemFrom.InvoiceCloud.getValue(), invoiceItem.getString("itemfrom")) &&
                org.apache.commons.lang3.StringUtils.isNotBlank(invoiceItem.getString("invoiceno_entry")));
            if (!enable) {
                break;
            }
        }
        // When this page cache key is present, the field's enablement is left as it is and the
        // computed value is ignored.
        if (this.getPageCache().get("AbstractTripStdCtrlPlugin-iscurrency-settlementtype") == null) {
            this.getView().setEnable(enable, new String[] { "iscurrency" });
        }
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }
    @Override
    protected String getClickKey() {
        return "selectinvoice";
    }

    /**
     * Returns an immutable one-element list holding only the trip card currency validator.
     */
    @Override
    protected List<InvoiceValidator> addInvoiceValidators() {
        return Collections.singletonList(new TripCardInvoiceCurrencyValidator());
    }
}
