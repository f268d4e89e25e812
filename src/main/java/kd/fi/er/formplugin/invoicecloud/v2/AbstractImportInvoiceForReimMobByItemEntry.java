package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;

/**
 * The base of the mobile import plugins that import invoices for one chosen item row (by item entry), the phone's
 * counterpart of AbstractImportInvoiceForReimByItemEntry: the invoices go onto the row the person picked
 * (getSelectedItem, at getCurrentIndex), which its steps keep as the import's selected item; after the usual chain the
 * incremental step (getIncrementalService) adds them onto that row. The invoice rows go onto the bill of the page
 * this one was opened from, when it was.
 */
public abstract class AbstractImportInvoiceForReimMobByItemEntry extends AbstractImportInvoiceForReimMobPlugin {

    /** The step adding the imported invoices onto the chosen row (index: the row's). */
    public abstract IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index);

    /** The index of the chosen item row, -1 when none is. */
    protected abstract int getCurrentIndex();

    /** The trip item rows. */
    @Override
    protected String getItemEntryEntityKey() {
        return "entryentity";
    }

    /** The chosen item row (of getItemEntryEntityKey at getCurrentIndex), given an id when it has none yet. */
    protected DynamicObject getSelectedItem() {
        int index = getCurrentIndex();
        if (index < 0) {
            return null;
        }
        DynamicObject item = getModel().getEntryRowEntity(getItemEntryEntityKey(), index);
        if (item != null && (item.getPkValue() == null || ((Long) item.getPkValue()) == 0L)) {
            item.set("id", ORM.create().genLongId(getView().getEntityId()));
        }
        return item;
    }

    /** The id of the chosen item row, null when none is chosen. */
    protected Long getOrSetSelectedExpenseEntryId() {
        DynamicObject item = getSelectedItem();
        return item == null ? null : (Long) item.getPkValue();
    }

    /**
     * Before the import starts from the control of the given key: an item row must be chosen, else the person is
     * told and the click goes no further.
     */
    protected void checkInvoiceImport(BeforeClickEvent evt, String key) {
        if (getCurrentIndex() < 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要导入发票的明细行。",
                    "AbstractImportInvoiceForReimMobByItemEntry_0", "fi-er-formplugin"));
            evt.setCancel(true);
        }
    }

    /**
     * The bill the invoice rows go onto: the page this one was opened from (the bill's page, this one showing one
     * trip's items), else this page.
     */
    @Override
    public IFormView getExtView() {
        IFormView parentView = getView().getParentView();
        return parentView != null ? parentView : super.getExtView();
    }

    /** The invoices already on the bill are left out. */
    @Override
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getExtView().getModel());
    }

    /** The invoice rows go onto the bill. */
    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext, getExtView().getModel());
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        super.processInvoiceVO(invoiceContext);
        addProcessServices(getIncrementalService(invoiceContext, getCurrentIndex()));
    }
}
