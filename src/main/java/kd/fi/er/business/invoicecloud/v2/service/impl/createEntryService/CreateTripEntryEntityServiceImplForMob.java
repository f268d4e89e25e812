package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * On a phone's page of one trip, whose trip item rows ("entryentity") are the page's own: with an item row chosen the
 * invoices go onto it (see CreateTripItemEntryServiceImpl); else each group of merged invoices makes one item row of
 * the trip's expense item ("tripexpenseitem"), with the group's reimbursable amount, tax, amount without tax,
 * invoice numbers and codes, from the invoice cloud.
 */
public class CreateTripEntryEntityServiceImplForMob extends CreateTripItemEntryServiceImpl {

    private final InvoiceContext context;
    private final IDataModel model;

    public CreateTripEntryEntityServiceImplForMob(InvoiceContext context, IDataModel model) {
        super(context);
        this.context = context;
        this.model = model;
    }

    @Override
    public void process() {
        if (getCurSelectedItem() != null || model.getProperty("entryentity") == null) {
            super.process();
            return;
        }
        Object expenseItem = model.getProperty("tripexpenseitem") == null ? null : model.getValue("tripexpenseitem");
        for (List<InvoiceEntryBO> group : context.getMergedInvoices().values()) {
            int row = model.createNewEntryRow("entryentity");
            BigDecimal total = sum(group, InvoiceEntryBO::getTotalAmount);
            BigDecimal tax = sum(group, InvoiceEntryBO::getTaxAmount);
            set("expenseitem", expenseItem, row);
            set("orientryamount", sum(group, InvoiceEntryBO::getOffsetAmount), row);
            set("taxamount", tax, row);
            set("notaxamount", total.subtract(tax), row);
            set("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(
                    group.stream().map(InvoiceEntryBO::getInvoiceNo).collect(Collectors.joining(","))), row);
            set("invoicelink", InvoiceUtils.getLimitedInvoiceCode(
                    group.stream().map(InvoiceEntryBO::getInvoiceCode).collect(Collectors.joining(","))), row);
            set("itemfrom", ItemFrom.InvoiceCloud.getValue(), row);
        }
    }

    private void set(String field, Object value, int row) {
        if (value != null && model.getProperty(field) != null) {
            model.setValue(field, value, row);
        }
    }
}
