package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Works out the amount each invoice may be reimbursed with: its total, less its tax when the bill's company deducts
 * input tax (organization offset); never below zero.
 */
public class OffsetAmountInvoiceServiceImpl implements IInvoiceService {

    private final InvoiceContext context;

    public OffsetAmountInvoiceServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        boolean orgOffset = context.getInvoiceConfig().isOrgOffset();
        for (InvoiceEntryBO bo : context.getInvoiceEntryBOs()) {
            BigDecimal total = bo.getTotalAmount() == null ? BigDecimal.ZERO : bo.getTotalAmount();
            BigDecimal tax = bo.getTaxAmount() == null ? BigDecimal.ZERO : bo.getTaxAmount();
            BigDecimal amount = orgOffset ? total.subtract(tax) : total;
            bo.setOffsetAmount(amount.signum() < 0 ? BigDecimal.ZERO : amount);
        }
    }
}
