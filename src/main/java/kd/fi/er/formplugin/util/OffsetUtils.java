package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Offsetting (deducting) an expense row's invoice tax, and what its invoices say about it.
 */
public class OffsetUtils {

    /**
     * An expense row used for deduction ("offset") deducts its whole tax: its deductible tax ("deductibletax") is
     * its tax amount ("taxamount"); a row not used deducts nothing (0).
     */
    public static void setInvoiceOffset(Boolean offset, DynamicObject bill, int rowIndex, int parentIndex, IDataModel model, IFormView view) {
        if (model.getProperty("deductibletax") == null) {
            return;
        }
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
        BigDecimal deductible = Boolean.TRUE.equals(offset) && taxAmount != null ? taxAmount : BigDecimal.ZERO;
        model.setValue("deductibletax", deductible, rowIndex, parentIndex);
    }

    /** A deductible tax may not exceed the row's tax amount (by size; a missing tax amount is 0); none passes. */
    public static boolean checkDeductibletax(BigDecimal taxAmount, BigDecimal deductibleTax) {
        if (deductibleTax == null) {
            return true;
        }
        BigDecimal tax = taxAmount == null ? BigDecimal.ZERO : taxAmount;
        return deductibleTax.abs().compareTo(tax.abs()) <= 0;
    }

    /** The invoices of an expense row ("invoiceentry" rows whose "invoiceno" the row's "invoiceno_entry" lists) take its transfer-out reason. */
    public static void updateInvoiceOutReason(int rowIndex, int parentIndex, String reason, IFormView view) {
        setInvoiceValue(view, rowIndex, parentIndex, "reasonfortransferout", reason);
    }

    /** The invoices of an expense row take its reason for not deducting. */
    public static void updateInvoiceNoDeductionReason(int rowIndex, int parentIndex, String reason, IFormView view) {
        setInvoiceValue(view, rowIndex, parentIndex, "nodeductionreason", reason);
    }

    private static void setInvoiceValue(IFormView view, int rowIndex, int parentIndex, String field, Object value) {
        IDataModel model = view.getModel();
        if (model.getProperty("invoiceentry") == null || model.getProperty(field) == null || model.getProperty("invoiceno_entry") == null) {
            return;
        }
        String invoiceNos = (String) model.getValue("invoiceno_entry", rowIndex, parentIndex);
        if (invoiceNos == null || invoiceNos.trim().isEmpty()) {
            return;
        }
        Set<String> numbers = new HashSet<>(Arrays.asList(invoiceNos.replace(" ", "").split(",")));
        for (int i = 0; i < model.getEntryRowCount("invoiceentry"); i++) {
            if (numbers.contains(model.getEntryRowEntity("invoiceentry", i).getString("invoiceno"))) {
                model.setValue(field, value, i);
            }
        }
    }

    /**
     * A detail row's amount changed: with a tax rate its tax ("taxamount") is worked out again on the amount
     * field, and a row used for deduction ("offset") deducts it ("deductibletax"); without a rate it deducts nothing.
     */
    public static void updateDeductibleTax(IFormView view, int rowIndex, int parentIndex, boolean hasTaxRate, String amountField,
                                           kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType mappingType) {
        IDataModel model = view.getModel();
        if (model.getProperty("deductibletax") == null) {
            return;
        }
        BigDecimal deductible = BigDecimal.ZERO;
        if (hasTaxRate) {
            BigDecimal rate = (BigDecimal) model.getValue("taxrate", rowIndex, parentIndex);
            Object amount = model.getValue(amountField, rowIndex, parentIndex);
            BigDecimal base = amount == null ? BigDecimal.ZERO : new BigDecimal(amount.toString());
            BigDecimal tax = base.divide(BigDecimal.ONE.add(rate), 10, java.math.RoundingMode.HALF_UP).multiply(rate)
                    .setScale(2, java.math.RoundingMode.HALF_UP);
            if (model.getProperty("taxamount") != null) {
                model.setValue("taxamount", tax, rowIndex, parentIndex);
            }
            if (Boolean.TRUE.equals(model.getValue("offset", rowIndex, parentIndex))) {
                deductible = tax;
            }
        }
        model.setValue("deductibletax", deductible, rowIndex, parentIndex);
    }
}
