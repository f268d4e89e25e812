package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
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

    /** The bill's expense rows (under every parent row where the expense entry hangs under another entry). */
    public List<DynamicObject> getExpenseEntryDetails(IFormView view) {
        return getFieldMappingType().getAllExpenseEntityEntities(view.getModel().getDataEntity(true));
    }

    /** The bill's data was bound to the page. */
    public void afterBindData(EventObject e) {
    }

    /** The expense rows' goods names follow the invoice items related to them. */
    public void updateGoodsName(IFormView view) {
    }

    /** Deleting invoices: the expense rows made from them alone go (by row id). */
    public void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {
    }

    /** Deleting invoices: the expense rows they were part of are adjusted by the given amounts, by row id. */
    public void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> adjustModels, boolean needAdjustAmount) {
    }

    /** The expense rows made from invoices that are no longer on the bill go. */
    public void autoDeleteInvoiceExpenseItem(IFormView view) {
    }

    /** Deleting expense rows: the details of the invoices matched to them automatically are brought up to date. */
    public void updateInvoiceDetails_auto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
    }

    /** Deleting expense rows: the details of the invoices matched to them by hand are brought up to date. */
    public void updateInvoiceDetails_nonauto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
    }

    /** Deleting invoices matched by hand: their invoice item rows go and their expense rows are adjusted. */
    public void deleteNonAutoInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
    }

    /** A row was added to one of the bill's entries. */
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    /** A control of the bill was clicked. */
    public void click(AbstractFormPlugin plugin, IFormView view, Control source) {
    }

    /** An invoice row's multi-reimburse flag ("ismutilreimburse") may have changed. */
    void multiReimburseChanged(PropertyChangedArgs e, String name, int rowIndex) {
    }

    /** After adjust entries were deleted. */
    void afterDeleteAdjustEntry(IFormView view) {
    }

    /**
     * The multi-reimburse flag ("ismutilreimburse") of invoice rows: an invoice that is ticked and shared by more than
     * one expense row can't be unticked, so the flag is locked on that row; on every other row it can be edited.
     */
    protected void updateMultiReimburseControl(IDataModel model) {
        if (model.getProperty("ismutilreimburse") == null) {
            return;
        }
        Map<Long, InvoiceRelation> invoiceGroups = InvoiceUtils2.getAllInvoiceRelationGroup(formView, RelationMainView.VIEW_INVOICE);
        DynamicObjectCollection invoices = model.getEntryEntity("invoiceentry");
        for (int i = 0; i < invoices.size(); i++) {
            DynamicObject invoice = invoices.get(i);
            InvoiceRelation relation = invoiceGroups.get(invoice.getLong("id"));
            boolean shared = relation != null && relation.getOtherViewIds().size() > 1;
            formView.setEnable(!(shared && invoice.getBoolean("ismutilreimburse")), i, "ismutilreimburse");
        }
    }

    /**
     * The tax of expense rows ("taxamount") made from the invoice cloud is the invoice's and is locked; rows typed in
     * by hand keep it editable. Rows under a parent entry are gone through per parent row, which is made current in
     * turn and then set back.
     */
    protected void updateTaxAmountEditable() {
        IDataModel model = formView.getModel();
        String entryKey = getEntryKey();
        if (model.getProperty("taxamount") == null || model.getProperty(entryKey) == null) {
            return;
        }
        DynamicObject bill = model.getDataEntity(true);
        if (bill.containsProperty(entryKey)) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            for (int i = 0; i < rows.size(); i++) {
                formView.setEnable(!isFromInvoiceCloud(rows.get(i)), i, "taxamount");
            }
            return;
        }
        String parentKey = model.getProperty(entryKey).getParent().getName();
        int current = model.getEntryCurrentRowIndex(parentKey);
        DynamicObjectCollection parents = model.getEntryEntity(parentKey);
        for (int p = 0; p < parents.size(); p++) {
            model.setEntryCurrentRowIndex(parentKey, p);
            DynamicObjectCollection rows = parents.get(p).getDynamicObjectCollection(entryKey);
            for (int i = 0; i < rows.size(); i++) {
                formView.setEnable(!isFromInvoiceCloud(rows.get(i)), i, "taxamount");
            }
        }
        if (current >= 0 && current < parents.size()) {
            model.setEntryCurrentRowIndex(parentKey, current);
        }
    }

    private static boolean isFromInvoiceCloud(DynamicObject row) {
        return row.containsProperty("itemfrom") && ItemFrom.InvoiceCloud.equalsFrom(row.getString("itemfrom"));
    }

    /**
     * Deleting expense rows: the invoices they were related to are reimbursed from the billing pool only for what the
     * remaining expense rows still take of them (see recalcPoolReimburseAmount).
     */
    protected void calPoolReimburseAmountAfterDeleteExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        if (deleteExpenseRelationMap == null || deleteExpenseRelationMap.isEmpty()) {
            return;
        }
        Set<Long> invoiceIds = new LinkedHashSet<>();
        for (InvoiceRelation relation : deleteExpenseRelationMap.values()) {
            invoiceIds.addAll(relation.getOtherViewIds());
        }
        recalcPoolReimburseAmount(view, invoiceIds);
    }

    /**
     * Deleting invoices: the other invoices still related to the expense rows of the deleted ones are worked out
     * again (see recalcPoolReimburseAmount).
     */
    protected void calPoolReimburseAmountAfterDeleteInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        if (deleteInvoiceRelationMap == null || deleteInvoiceRelationMap.isEmpty()) {
            return;
        }
        Set<Long> expenseIds = new LinkedHashSet<>();
        for (InvoiceRelation relation : deleteInvoiceRelationMap.values()) {
            expenseIds.addAll(relation.getOtherViewIds());
        }
        Map<Long, InvoiceRelation> expenseGroups = InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_EXPENSE);
        Set<Long> invoiceIds = new LinkedHashSet<>();
        for (Long expenseId : expenseIds) {
            InvoiceRelation relation = expenseGroups.get(expenseId);
            if (relation != null) {
                invoiceIds.addAll(relation.getOtherViewIds());
            }
        }
        invoiceIds.removeAll(deleteInvoiceRelationMap.keySet());
        recalcPoolReimburseAmount(view, invoiceIds);
    }

    /**
     * The billing pool amount ("poolreimburseamount") of the given invoice rows still on the bill: an invoice
     * reimbursed in one go takes its total ("totalamount"); a multi-reimburse one ("ismutilreimburse") only the sum of
     * the approved amounts of the expense rows related to it now. Bills without a billing pool amount are left alone.
     */
    private void recalcPoolReimburseAmount(IFormView view, Set<Long> invoiceIds) {
        IDataModel model = view.getModel();
        if (invoiceIds.isEmpty() || model.getProperty("poolreimburseamount") == null) {
            return;
        }
        InvoiceBillMappingType mappingType = getFieldMappingType();
        Map<Long, BigDecimal> approvedById = new HashMap<>();
        for (DynamicObject expense : getFieldMappingType().getAllExpenseEntityEntities(model.getDataEntity(true))) {
            BigDecimal approved = expense.containsProperty(mappingType.approveAmountKey)
                    ? expense.getBigDecimal(mappingType.approveAmountKey) : null;
            approvedById.put(expense.getLong("id"), approved == null ? BigDecimal.ZERO : approved);
        }
        Map<Long, InvoiceRelation> invoiceGroups = InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_INVOICE);
        DynamicObjectCollection invoices = model.getEntryEntity("invoiceentry");
        for (int i = 0; i < invoices.size(); i++) {
            DynamicObject invoice = invoices.get(i);
            Long invoiceId = invoice.getLong("id");
            if (!invoiceIds.contains(invoiceId)) {
                continue;
            }
            BigDecimal amount;
            if (invoice.containsProperty("ismutilreimburse") && invoice.getBoolean("ismutilreimburse")) {
                amount = BigDecimal.ZERO;
                InvoiceRelation relation = invoiceGroups.get(invoiceId);
                if (relation != null) {
                    for (Long expenseId : relation.getOtherViewIds()) {
                        amount = amount.add(approvedById.getOrDefault(expenseId, BigDecimal.ZERO));
                    }
                }
            } else {
                BigDecimal total = invoice.getBigDecimal("totalamount");
                amount = total == null ? BigDecimal.ZERO : total;
            }
            model.setValue("poolreimburseamount", amount, i);
        }
    }

    /** Sets the field of an entry row where the bill has it. */
    protected void setValueIfExist(IDataModel model, String key, Object value, int rowIndex) {
        if (model.getProperty(key) != null) {
            model.setValue(key, value, rowIndex);
        }
    }

    /** Sets the field of a row under a parent row where the bill has it. */
    protected void setValueIfExist(IDataModel model, String key, Object value, int rowIndex, int parentIndex) {
        if (model.getProperty(key) != null) {
            model.setValue(key, value, rowIndex, parentIndex);
        }
    }
}
