package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;

/**
 * The base of the mobile import plugins of reimbursement bills that make expense (or trip item) rows from the
 * imported invoices, the phone's counterpart of AbstractImportInvoiceForReimPCPlugin: its controls open
 * the invoice cloud's mobile page (importInvoiceMob), its import area ("flex_importinvoice") offered only while the company bearing the cost uses the
 * invoice cloud; the invoices it returns go through the same chain as on the PC.
 */
public abstract class AbstractImportInvoiceForReimMobPlugin extends AbstractImportInvoicePlugin implements InvoiceMobClientInterface {

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    protected String getCloseCallBackKey() {
        return IMPORT_INVOICE_IN_MOB;
    }

    @Override
    public boolean isPc() {
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateInvoiceCloudEnable();
    }

    /** Offers the import while the company bearing the cost uses the invoice cloud, else hides it. */
    protected void updateInvoiceCloudEnable() {
        DynamicObject costCompany = getCostCompanyDO();
        if (costCompany != null && KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(costCompany))) {
            processWhenInvoiceIsEnable();
        } else {
            processWhenInvoiceIsDisable();
        }
    }

    /** The company bearing the cost uses the invoice cloud: the page's import area is offered. */
    protected void processWhenInvoiceIsEnable() {
        getView().setVisible(Boolean.TRUE, "flex_importinvoice");
    }

    /** The company bearing the cost does not use the invoice cloud: the page's import area is hidden. */
    protected void processWhenInvoiceIsDisable() {
        getView().setVisible(Boolean.FALSE, "flex_importinvoice");
    }

    /** The entry whose rows the invoices make. */
    protected String getItemEntryEntityKey() {
        return "expenseentryentity";
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        addProcessServices(
                getBeforeImportInvoiceServiceImpl(invoiceContext),
                getRemoveDuplicateInvoiceServiceImpl(invoiceContext),
                getPreHandleInvoiceServiceImpl(invoiceContext),
                getCopyInvoiceVoToBoServiceImpl(invoiceContext),
                getOffsetInvoiceServiceImpl(invoiceContext),
                getMappingItemImpl(invoiceContext),
                new MergeInvoiceServiceImpl(invoiceContext, getExtView().getEntityId(), getExtView().getModel()),
                getBeforeCreateInvoiceService(invoiceContext),
                getCreateInvoiceService(invoiceContext),
                getBeforeCreateItemServiceImpl(invoiceContext),
                getCreateExpenseOrTripItemService(invoiceContext));
    }

    /** The step matching the invoices to expense items, by the bill's company. */
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new MappingItemWithOrgInvoiceService(invoiceContext, getExtView().getModel().getDataEntity(true));
    }

    /** The step before the item rows are made; none by default. */
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        return null;
    }
}
