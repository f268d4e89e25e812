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

    private List<AttachData> attachData;

    /** The files attached as they are with the invoices ("attachData"). */
    public List<AttachData> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }
}
