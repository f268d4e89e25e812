package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Creates, under the trip row in focus of a trip reimbursement (tripentry; the first when none is), one trip item
 * row (entryentity) per group of merged invoices: the group's reimbursable amount (and that in the bill's currency at
 * the row's rate), its tax and the amount without tax, its invoice numbers and codes, and the row's source, the
 * invoice cloud.
 */
public class CreateTripItemEntryServiceImpl implements IInvoiceService {

    private final InvoiceContext context;

    private kd.bos.dataentity.entity.DynamicObject curSelectedItem;

    public CreateTripItemEntryServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    /**
     * The item row the person chose for the import: no rows are made, the invoices go onto that row (the import's
     * incremental step adds them), so it becomes the import's selected item.
     */
    public void setCurSelectedItem(kd.bos.dataentity.entity.DynamicObject curSelectedItem) {
        this.curSelectedItem = curSelectedItem;
    }

    /** The item row the person chose, null when none is. */
    protected kd.bos.dataentity.entity.DynamicObject getCurSelectedItem() {
        return curSelectedItem;
    }

    @Override
    public void process() {
        if (curSelectedItem != null) {
            context.setSelectItem(java.util.Collections.singletonList(curSelectedItem));
            return;
        }
        IDataModel model = context.getExtView().getModel();
        if (model.getProperty("tripentry") == null || model.getEntryRowCount("tripentry") == 0) {
            return;
        }
        int tripIndex = Math.max(model.getEntryCurrentRowIndex("tripentry"), 0);
        model.setEntryCurrentRowIndex("tripentry", tripIndex);
        for (List<InvoiceEntryBO> group : context.getMergedInvoices().values()) {
            int row = model.createNewEntryRow("entryentity");
            BigDecimal amount = sum(group, InvoiceEntryBO::getOffsetAmount);
            BigDecimal total = sum(group, InvoiceEntryBO::getTotalAmount);
            BigDecimal tax = sum(group, InvoiceEntryBO::getTaxAmount);
            set(model, "orientryamount", amount, row, tripIndex);
            set(model, "entryamount", localAmount(model, amount, row, tripIndex), row, tripIndex);
            set(model, "taxamount", tax, row, tripIndex);
            set(model, "notaxamount", total.subtract(tax), row, tripIndex);
            set(model, "invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(
                    group.stream().map(InvoiceEntryBO::getInvoiceNo).collect(Collectors.joining(","))), row, tripIndex);
            set(model, "invoicelink", InvoiceUtils.getLimitedInvoiceCode(
                    group.stream().map(InvoiceEntryBO::getInvoiceCode).collect(Collectors.joining(","))), row, tripIndex);
            set(model, "itemfrom", ItemFrom.InvoiceCloud.getValue(), row, tripIndex);
        }
    }

    public static BigDecimal sum(List<InvoiceEntryBO> group, java.util.function.Function<InvoiceEntryBO, BigDecimal> amount) {
        return group.stream().map(amount).map(a -> a == null ? BigDecimal.ZERO : a).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** An item row's amount in the bill's currency: the amount at the row's rate ("exchangerate"; none: 1). */
    public static BigDecimal localAmount(IDataModel model, BigDecimal amount, int row, int tripIndex) {
        Object rate = model.getProperty("exchangerate") == null ? null : model.getValue("exchangerate", row, tripIndex);
        return AmountUtils.getCurrencyAmount(amount, (BigDecimal) rate, AmountUtils.getCurrencyPrecision(model, "currency"), "0");
    }

    private static void set(IDataModel model, String field, Object value, int row, int tripIndex) {
        if (model.getProperty(field) != null) {
            model.setValue(field, value, row, tripIndex);
        }
    }
}
