/*
 * Fills in the missing totals and taxes of the invoices in the context, in place.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import java.math.BigDecimal;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * Prepares the invoices the invoice cloud returned: an amount it left out counts as zero.
 */
public class PreHandleInvoiceServiceImpl implements PreHandleInvoiceService {

    private final InvoiceContext context;

    public PreHandleInvoiceServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        for (InvoiceVO vo : context.getInvoiceVOs()) {
            // A null total or tax becomes zero, so BigDecimal arithmetic on these amounts does not
            // hit a null. Amounts that are already set stay as they are.
            if (vo.getTotalAmount() == null) {
                vo.setTotalAmount(BigDecimal.ZERO);
            }
            if (vo.getTaxAmount() == null) {
                vo.setTaxAmount(BigDecimal.ZERO);
            }
        }
    }
}
