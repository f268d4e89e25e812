/*
 * Checks the trip index, puts that trip in focus, and then for each merged group creates an item
 * row and fills it through set. The set helper passes the trip index as the parent row. relate
 * then links the new row to each invoice row that has already been written. The local amount comes
 * from CreateTripItemEntryServiceImpl.localAmount, using the new row's own rate.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Creates, under one trip of a card-grid trip reimbursement (tripentry row tripIndex), one trip item row
 * (entryentity) per group of merged invoices: the group's reimbursable amount (and that in the bill's currency at the
 * row's rate), its invoice numbers and the row's source, the invoice cloud; each new row is related to its invoices
 * (invoiceandexpense).
 */
public class CreateNewTripItemEntryServiceImpl implements IInvoiceService {

    private final InvoiceContext context;
    private final int tripIndex;

    public CreateNewTripItemEntryServiceImpl(InvoiceContext context, int tripIndex) {
        this.context = context;
        this.tripIndex = tripIndex;
    }

    @Override
    public void process() {
        IDataModel model = context.getExtView().getModel();
        // An index outside the trip rows, such as -1 or the row count, makes no rows at all.
        if (tripIndex < 0 || tripIndex >= model.getEntryRowCount("tripentry")) {
            return;
        }
        // createNewEntryRow for entryentity takes no trip index, so the trip in focus decides
        // which trip the new row falls under.
        model.setEntryCurrentRowIndex("tripentry", tripIndex);
        for (List<InvoiceEntryBO> group : context.getMergedInvoices().values()) {
            int row = model.createNewEntryRow("entryentity");
            BigDecimal amount = group.stream().map(InvoiceEntryBO::getOffsetAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            String invoiceNos = group.stream().map(InvoiceEntryBO::getInvoiceNo).collect(Collectors.joining(","));
            set(model, "orientryamount", amount, row);
            set(model, "entryamount", CreateTripItemEntryServiceImpl.localAmount(model, amount, row, tripIndex), row);
            set(model, "invoiceno_entry", invoiceNos, row);
            set(model, "itemfrom", ItemFrom.InvoiceCloud.getValue(), row);
            relate(model, row, group);
        }
    }

    /**
     * Does nothing when the bill has no relation entry. Each relation row pairs the item row's id
     * with an invoice row's id.
     */
    private void relate(IDataModel model, int row, List<InvoiceEntryBO> group) {
        if (model.getProperty("invoiceandexpense") == null) {
            return;
        }
        DynamicObject item = model.getEntryRowEntity("entryentity", row, tripIndex);
        // A new row may carry no id yet (null or 0). Giving it one here lets the relation rows
        // point at it.
        if (item.getPkValue() == null || Long.valueOf(0L).equals(item.getPkValue())) {
            item.set("id", ORM.create().genLongId((DynamicObjectType) item.getDynamicObjectType()));
        }
        for (InvoiceEntryBO bo : group) {
            // An invoice whose entry row id was never set has no row to link to, so it is skipped.
            if (bo.getEntryId() == null) {
                continue;
            }
            int relation = model.createNewEntryRow("invoiceandexpense");
            model.setValue("expenseentryid", item.getPkValue(), relation);
            model.setValue("invoiceentryid", bo.getEntryId(), relation);
        }
    }

    /**
     * Unlike the set helper on the expense entry, this one writes a null value as it is.
     */
    private void set(IDataModel model, String field, Object value, int row) {
        if (model.getProperty(field) != null) {
            model.setValue(field, value, row, tripIndex);
        }
    }
}
