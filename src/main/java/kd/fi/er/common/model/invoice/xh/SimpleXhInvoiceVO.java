package kd.fi.er.common.model.invoice.xh;

import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * What the invoice cloud's own import page returns when it closes: the invoices chosen ("invoiceData").
 */
public class SimpleXhInvoiceVO {

    private List<InvoiceVO> invoiceData;

    public List<InvoiceVO> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceVO> invoiceData) {
        this.invoiceData = invoiceData;
    }
}
