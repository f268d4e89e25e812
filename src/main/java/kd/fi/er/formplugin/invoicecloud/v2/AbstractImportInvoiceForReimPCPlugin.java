package kd.fi.er.formplugin.invoicecloud.v2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

import org.apache.commons.lang3.StringUtils;

/**
 * The base of the PC import plugins of reimbursement bills that make expense (or trip item) rows from the imported
 * invoices. Its toolbar item (getClickKey) opens the invoice cloud's page, offered only while the company bearing the
 * cost uses the invoice cloud; "viewinvoice" lists the bill's invoices there. The import's chain: before import,
 * remove duplicates, pre-handle, copy to entry rows, offset amounts, map items, merge, before creating the invoice
 * rows, create them, then before creating, create and after creating the item rows.
 */
public abstract class AbstractImportInvoiceForReimPCPlugin extends AbstractImportInvoicePlugin implements InvoicePcClientInterface {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap", "tbmain");
    }

    @Override
    protected String getClickKey() {
        return "importinvoice";
    }

    @Override
    protected String getCloseCallBackKey() {
        return getClickKey();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(itemKey, getClickKey())) {
            setClickKey(itemKey);
            ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
        } else if (StringUtils.equals(itemKey, "viewinvoice")) {
            showInvoiceList(new ArrayList<>(getCurrentPageInvoiceSerialNos()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject costCompany = getCostCompanyDO();
        if (costCompany != null && KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(costCompany))) {
            processWhenInvoiceIsEnable();
        } else {
            processWhenInvoiceIsDisable();
        }
    }

    /** The company bearing the cost uses the invoice cloud: its import item is offered. */
    protected void processWhenInvoiceIsEnable() {
        getView().setVisible(Boolean.TRUE, getClickKey());
    }

    /** The company bearing the cost does not use the invoice cloud: its import item is hidden. */
    protected void processWhenInvoiceIsDisable() {
        getView().setVisible(Boolean.FALSE, getClickKey());
    }

    /** The entry whose rows the invoices make. */
    protected String getItemEntryEntityKey() {
        return "expenseentryentity";
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IDataModel model = getModel();
        addProcessServices(
                getBeforeImportInvoiceServiceImpl(invoiceContext),
                getRemoveDuplicateInvoiceServiceImpl(invoiceContext),
                getPreHandleInvoiceServiceImpl(invoiceContext),
                getCopyInvoiceVoToBoServiceImpl(invoiceContext),
                getOffsetInvoiceServiceImpl(invoiceContext),
                new MappingItemWithOrgInvoiceService(invoiceContext, model.getDataEntity(true)),
                new MergeInvoiceServiceImpl(invoiceContext, getView().getEntityId(), model),
                getBeforeCreateInvoiceService(invoiceContext),
                getCreateInvoiceService(invoiceContext),
                getBeforeCreateItemServiceImpl(invoiceContext),
                getCreateExpenseOrTripItemService(invoiceContext),
                getAfterCreateExpenseOrTripItemService(invoiceContext));
    }

    /** The step before the item rows are made; none by default. */
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        return null;
    }

    /** The step after the item rows are made; none by default. */
    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return null;
    }

    /**
     * An invoice of the bill was changed on the invoice cloud: the item row it made (by its id) takes the changes of
     * the amounts and the new invoice number and code.
     */
    protected void editExpenseOrTripItemEntry(long expenseItemEntryId, InvoiceEditItemBean invoiceEditItemBean) {
        IDataModel model = getModel();
        String entryKey = getItemEntryEntityKey();
        for (int row = 0; row < model.getEntryRowCount(entryKey); row++) {
            DynamicObject itemEntry = model.getEntryRowEntity(entryKey, row);
            if (Objects.equals(expenseItemEntryId, itemEntry.getPkValue())) {
                BigDecimal amount = itemEntry.getBigDecimal("expenseamount");
                model.setValue("expenseamount", (amount == null ? BigDecimal.ZERO : amount)
                        .add(invoiceEditItemBean.getDeltaTotalAmount()), row);
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceEditItemBean.getInvoiceNo()), row);
                return;
            }
        }
    }

    /** The changes an edited invoice brings to the item row it made: its amounts' differences and its number and code. */
    public static class InvoiceEditItemBean {
        private BigDecimal deltaTotalAmount = BigDecimal.ZERO;
        private BigDecimal deltaAirportConstructionFee = BigDecimal.ZERO;
        private BigDecimal deltaTaxAmount = BigDecimal.ZERO;
        private BigDecimal deltaExcludeTaxAmount = BigDecimal.ZERO;
        private String invoiceNo;
        private String invoiceCode;

        public BigDecimal getDeltaTotalAmount() {
            return deltaTotalAmount;
        }

        public void setDeltaTotalAmount(BigDecimal deltaTotalAmount) {
            this.deltaTotalAmount = deltaTotalAmount;
        }

        public BigDecimal getDeltaAirportConstructionFee() {
            return deltaAirportConstructionFee;
        }

        public void setDeltaAirportConstructionFee(BigDecimal deltaAirportConstructionFee) {
            this.deltaAirportConstructionFee = deltaAirportConstructionFee;
        }

        public BigDecimal getDeltaTaxAmount() {
            return deltaTaxAmount;
        }

        public void setDeltaTaxAmount(BigDecimal deltaTaxAmount) {
            this.deltaTaxAmount = deltaTaxAmount;
        }

        public BigDecimal getDeltaExcludeTaxAmount() {
            return deltaExcludeTaxAmount;
        }

        public void setDeltaExcludeTaxAmount(BigDecimal deltaExcludeTaxAmount) {
            this.deltaExcludeTaxAmount = deltaExcludeTaxAmount;
        }

        public String getInvoiceNo() {
            return invoiceNo;
        }

        public void setInvoiceNo(String invoiceNo) {
            this.invoiceNo = invoiceNo;
        }

        public String getInvoiceCode() {
            return invoiceCode;
        }

        public void setInvoiceCode(String invoiceCode) {
            this.invoiceCode = invoiceCode;
        }
    }
}
