package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Adds the imported invoices onto the item row chosen for the import (the context's selected item; a trip item row
 * of "entryentity" under its trip, or an expense row; none: the invoices made rows of their own): with "merge" all of them at once, the row's amount
 * ("orientryamount") grows by their reimbursable (offset) amounts (a trip item's amount in the bill's currency,
 * "entryamount", by those at its rate), its tax ("taxamount") by their taxes, its amount
 * without tax ("notaxamount") by their totals less taxes; their numbers and codes are appended to the row's
 * ("invoiceno_entry", "invoicelink"), and each invoice row is related to the item row ("invoiceandexpense" of the bill the invoice rows are on).
 */
public class IncrementalMergeExpenseOrTripItemInvoiceServiceImp implements IncrementalServiceI {

    private final InvoiceContext context;
    private final IDataModel model;
    private final boolean merge;

    public IncrementalMergeExpenseOrTripItemInvoiceServiceImp(InvoiceContext context, IDataModel model, boolean merge) {
        this.context = context;
        this.model = model;
        this.merge = merge;
    }

    @Override
    public void process() {
        List<InvoiceEntryBO> invoices = context.getInvoiceEntryBOs();
        if (invoices == null || invoices.isEmpty()) {
            return;
        }
        int[] position = locate();
        if (position == null) {
            return;
        }
        List<List<InvoiceEntryBO>> groups = new ArrayList<>();
        if (merge) {
            groups.add(invoices);
        } else {
            invoices.forEach(invoice -> groups.add(java.util.Collections.singletonList(invoice)));
        }
        for (List<InvoiceEntryBO> group : groups) {
            addOnto(group, position[0], position[1]);
        }
        IDataModel bill = context.getExtView() == null ? model : context.getExtView().getModel();
        if (bill.getProperty("invoiceandexpense") != null) {
            for (InvoiceEntryBO invoice : invoices) {
                int row = bill.createNewEntryRow("invoiceandexpense");
                bill.setValue("expenseentryid", itemRow(position).getPkValue(), row);
                bill.setValue("invoiceentryid", invoice.getEntryId(), row);
            }
        }
    }

    private void addOnto(List<InvoiceEntryBO> group, int row, int parentRow) {
        BigDecimal amount = CreateTripItemEntryServiceImpl.sum(group, InvoiceEntryBO::getOffsetAmount);
        BigDecimal tax = CreateTripItemEntryServiceImpl.sum(group, InvoiceEntryBO::getTaxAmount);
        BigDecimal total = CreateTripItemEntryServiceImpl.sum(group, InvoiceEntryBO::getTotalAmount);
        add(row, parentRow, "orientryamount", amount);
        if (parentRow >= 0) {
            add(row, parentRow, "entryamount", CreateTripItemEntryServiceImpl.localAmount(model, amount, row, parentRow));
        }
        add(row, parentRow, "taxamount", tax);
        add(row, parentRow, "notaxamount", total.subtract(tax));
        append(row, parentRow, "invoiceno_entry", group, InvoiceEntryBO::getInvoiceNo, true);
        append(row, parentRow, "invoicelink", group, InvoiceEntryBO::getInvoiceCode, false);
    }

    /**
     * The row (and trip row, -1 for a header entry) the invoices go onto: that of the selected item; null when no item
     * was chosen (the invoices made rows of their own) or, told as an error, when the chosen one is not on the page.
     */
    protected int[] locate() {
        if (context.getSelectItem() == null || context.getSelectItem().isEmpty()) {
            return null;
        }
        int[] position = findRow(context.getSelectItem().get(0).getPkValue());
        if (position == null) {
            context.addMessage(getClass().getName(), "error", ResManager.loadKDString(
                    "没有找到要导入发票的明细行，请先选择一行明细。", "IncrementalMergeExpenseOrTripItemInvoiceServiceImp_0", "fi-er-business"));
        }
        return position;
    }

    private DynamicObject itemRow(int[] position) {
        return position[1] < 0 ? model.getEntryRowEntity(model.getProperty("entryentity") != null ? "entryentity" : "expenseentryentity", position[0])
                : model.getEntryRowEntity("entryentity", position[0], position[1]);
    }

    /** The row (and trip row, -1 for a header entry) of the item of the given id. */
    private int[] findRow(Object itemId) {
        if (model.getProperty("tripentry") != null) {
            for (int trip = 0; trip < model.getEntryRowCount("tripentry"); trip++) {
                List<DynamicObject> rows = model.getEntryRowEntity("tripentry", trip).getDynamicObjectCollection("entryentity");
                for (int row = 0; row < rows.size(); row++) {
                    if (Objects.equals(rows.get(row).getPkValue(), itemId)) {
                        return new int[]{row, trip};
                    }
                }
            }
            return null;
        }
        String entry = model.getProperty("entryentity") != null ? "entryentity" : "expenseentryentity";
        if (model.getProperty(entry) == null) {
            return null;
        }
        for (int row = 0; row < model.getEntryRowCount(entry); row++) {
            if (Objects.equals(model.getEntryRowEntity(entry, row).getPkValue(), itemId)) {
                return new int[]{row, -1};
            }
        }
        return null;
    }

    private void add(int row, int parentRow, String field, BigDecimal delta) {
        if (model.getProperty(field) == null) {
            return;
        }
        Object old = parentRow < 0 ? model.getValue(field, row) : model.getValue(field, row, parentRow);
        BigDecimal value = (old instanceof BigDecimal ? (BigDecimal) old : BigDecimal.ZERO).add(delta);
        set(row, parentRow, field, value);
    }

    private void append(int row, int parentRow, String field, List<InvoiceEntryBO> group,
                        Function<InvoiceEntryBO, String> part, boolean number) {
        if (model.getProperty(field) == null) {
            return;
        }
        List<String> parts = new ArrayList<>();
        Object old = parentRow < 0 ? model.getValue(field, row) : model.getValue(field, row, parentRow);
        if (old != null && StringUtils.isNotBlank(old.toString())) {
            parts.add(old.toString());
        }
        group.stream().map(part).filter(StringUtils::isNotBlank).forEach(parts::add);
        String text = String.join(",", parts);
        set(row, parentRow, field, number ? InvoiceUtils.getLimitedInvoiceNo(text) : InvoiceUtils.getLimitedInvoiceCode(text));
    }

    private void set(int row, int parentRow, String field, Object value) {
        if (parentRow < 0) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value, row, parentRow);
        }
    }
}
