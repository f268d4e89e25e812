/*
 * Reads all imported invoices, not the merged groups. It adds their summed amounts onto the page's
 * current field values and appends their numbers and codes to the text already there. No entry
 * rows are created.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * On a phone's page of one trip item, whose own fields are the item's: the item's amount ("orientryamount"), tax
 * ("taxamount") and amount without tax ("notaxamount") grow by the imported invoices', and their numbers and codes
 * are appended to its ("invoiceno_entry", "invoicelink").
 */
public class CreateTripItemEntryServiceImplForMob extends CreateTripItemEntryServiceImpl {

    private final InvoiceContext context;
    private final IDataModel model;

    public CreateTripItemEntryServiceImplForMob(InvoiceContext context, IDataModel model) {
        super(context);
        this.context = context;
        this.model = model;
    }

    @Override
    public void process() {
        // With no invoices the item is left unchanged.
        List<InvoiceEntryBO> invoices = context.getInvoiceEntryBOs();
        if (invoices == null || invoices.isEmpty()) {
            return;
        }
        BigDecimal tax = sum(invoices, InvoiceEntryBO::getTaxAmount);
        add("orientryamount", sum(invoices, InvoiceEntryBO::getOffsetAmount));
        add("taxamount", tax);
        // With totals of 106 and 53 and taxes of 6 and 3, taxamount grows by 9 and notaxamount
        // grows by 150.
        add("notaxamount", sum(invoices, InvoiceEntryBO::getTotalAmount).subtract(tax));
        append("invoiceno_entry", invoices, InvoiceEntryBO::getInvoiceNo, true);
        append("invoicelink", invoices, InvoiceEntryBO::getInvoiceCode, false);
    }

    /**
     * A field that is empty or not a BigDecimal counts as zero before the delta is added.
     */
    private void add(String field, BigDecimal delta) {
        if (model.getProperty(field) != null) {
            Object old = model.getValue(field);
            model.setValue(field, (old instanceof BigDecimal ? (BigDecimal) old : BigDecimal.ZERO).add(delta));
        }
    }

    /**
     * The old text comes first, then the new non-blank parts: "A1" plus "B2" and "" gives "A1,B2".
     * The number flag picks which limiter trims the result.
     */
    private void append(String field, List<InvoiceEntryBO> invoices, Function<InvoiceEntryBO, String> part, boolean number) {
        if (model.getProperty(field) == null) {
            return;
        }
        List<String> parts = new ArrayList<>();
        Object old = model.getValue(field);
        if (old != null && StringUtils.isNotBlank(old.toString())) {
            parts.add(old.toString());
        }
        invoices.stream().map(part).filter(StringUtils::isNotBlank).forEach(parts::add);
        String text = String.join(",", parts);
        model.setValue(field, number ? InvoiceUtils.getLimitedInvoiceNo(text) : InvoiceUtils.getLimitedInvoiceCode(text));
    }
}
