package kd.fi.er.business.invoicecloud.transf.bo;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * The invoices a person picked to reimburse, with their attachments (the invoice cloud's attachment records or
 * the files attached as they are), carried to the bill that takes them.
 */
public class SelectedInvoiceInfoBO {
    private List<InvoiceVO> invoiceVOs = new ArrayList<>();
    private List<Object> attachmentVOs;
    private List<Object> attachData;

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    public List<Object> getAttachmentVOs() {
        return attachmentVOs;
    }

    public void setAttachmentVOs(List<Object> attachmentVOs) {
        this.attachmentVOs = attachmentVOs;
    }

    public List<Object> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<Object> attachData) {
        this.attachData = attachData;
    }
}
