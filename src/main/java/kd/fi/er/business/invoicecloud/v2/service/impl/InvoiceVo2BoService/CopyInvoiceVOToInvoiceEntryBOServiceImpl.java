/*
 * Builds one entry row object per invoice, in the context's invoice order, and hands the new list
 * to the context. The compensation subclass overrides toBo to add the bill's existing row id.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Turns each invoice into the invoice entry row to write, in the import's invoice currency.
 */
public class CopyInvoiceVOToInvoiceEntryBOServiceImpl implements InvoiceVoToInvoiceBoServiceI {

    /**
     * This is protected so subclasses can read the context's snapshot and view inside toBo.
     */
    protected final InvoiceContext context;

    public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        List<InvoiceEntryBO> bos = new ArrayList<>();
        // An empty invoice list produces an empty row list.
        for (InvoiceVO vo : context.getInvoiceVOs()) {
            bos.add(toBo(vo));
        }
        context.setInvoiceEntryBOs(bos);
    }

    protected InvoiceEntryBO toBo(InvoiceVO vo) {
        InvoiceEntryBO bo = new InvoiceEntryBO();
        bo.setSerialNo(vo.getSerialNo());
        bo.setInvoiceNo(vo.getInvoiceNo());
        bo.setInvoiceCode(vo.getInvoiceCode());
        bo.setInvoiceType(vo.getInvoiceType());
        bo.setInvoiceDate(vo.getInvoiceDate());
        // Amounts are copied only when present, so a null total or tax leaves the row object's own
        // default.
        if (vo.getTotalAmount() != null) {
            bo.setTotalAmount(vo.getTotalAmount());
        }
        if (vo.getTaxAmount() != null) {
            bo.setTaxAmount(vo.getTaxAmount());
        }
        bo.setBillingPoolId(vo.getBillingPoolId());
        // Every row takes the import's configured invoice currency, whatever currency the invoice
        // itself names.
        bo.setInvoiceCurrencyId(context.getInvoiceConfig().getInvoiceCurrencyId());
        return bo;
    }
}
