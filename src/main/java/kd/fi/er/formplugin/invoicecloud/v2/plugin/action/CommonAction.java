package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;

/**
 * What a kind of bill does on invoice events (ActionFactory picks the action for a view): where its expense rows and
 * fields are (its mapping type), and the steps when invoices or expense rows are deleted, fields change or invoice
 * links are clicked. The steps here are the hooks each bill's action fills in; the base does nothing in them.
 */
public abstract class CommonAction {

    protected final IFormView formView;
    protected final String pluginName;

    public CommonAction(IFormView formView, String pluginName) {
        this.formView = formView;
        this.pluginName = pluginName;
    }

    /** The fields of the bill the invoices are mapped to. */
    public abstract InvoiceBillMappingType getFieldMappingType();

    /** The key of the bill's expense entry. */
    public abstract String getEntryKey();

    /** Deleting invoices: their invoice item rows go and the expense rows made from them are adjusted. */
    public void deleteInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
    }

    /** Deleting expense rows: the invoices matched to them automatically go. */
    public void deleteMapInvoice(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
    }

    /** Deleting expense rows: the tax details of their invoices are brought up to date. */
    protected void updateTaxDetails(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
    }

    /** Deleting invoices: how the automatically made expense rows are adjusted, by row id. */
    public Map<Long, AdjustItemEntryModel> adjustAutoItemEntry(IFormView view, Set<Long> needAdjustItemEntryIds,
            Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        return new HashMap<>();
    }

    /** The head's currency lock is released (no invoice of another currency is left). */
    public void unLockHeadIsCurrency(IFormView view) {
    }

    /** Deleting invoices: the row indexes of their invoice item rows are dropped. */
    public void deleteInvoiceItemIndexs(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
    }

    /** The invoices no expense row uses any more are deleted. */
    public void autoDeleteInvoice(IFormView view) {
    }

    /** The invoice cloud's controls follow whether it is enabled for the bill. */
    public void setInvoiceCloudEnable(IFormView view, boolean isEnable) {
    }

    /** What the bill does while the invoice cloud is not enabled. */
    public void processWhenInvoiceIsDisable(IFormView view) {
    }

    /** A field of the bill changed. */
    public void propertyChanged(PropertyChangedArgs e) {
    }

    /** Deleting expense rows: their relations to invoices matched by hand go. */
    public void deleteNonAutoRelationWhenDelExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
    }

    /** Deleting invoices: their relations to expense rows matched by hand go. */
    public void deleteNonAutoRelationWhenDelInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
    }

    /** Before invoice rows (by index) are deleted. */
    public void beforeDeleteInvoice(IFormView view, int[] needDelRowIds) {
    }

    /** An invoice link field of a row was clicked. */
    public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex) {
    }
}
