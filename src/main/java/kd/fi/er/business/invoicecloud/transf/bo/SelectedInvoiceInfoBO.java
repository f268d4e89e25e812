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
    private List<kd.fi.er.common.model.invoice.InvoiceAttachmentVo> attachmentVOs;
    private List<kd.fi.er.common.model.invoice.xh.AttachData> attachData;

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    public List<kd.fi.er.common.model.invoice.InvoiceAttachmentVo> getAttachmentVOs() {
        return attachmentVOs;
    }

    public void setAttachmentVOs(List<kd.fi.er.common.model.invoice.InvoiceAttachmentVo> attachmentVOs) {
        this.attachmentVOs = attachmentVOs;
    }

    public List<kd.fi.er.common.model.invoice.xh.AttachData> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<kd.fi.er.common.model.invoice.xh.AttachData> attachData) {
        this.attachData = attachData;
    }
}
