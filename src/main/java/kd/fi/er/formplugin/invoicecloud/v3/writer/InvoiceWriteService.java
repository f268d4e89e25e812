/*
 * Contract for writing invoice data received from an import onto the bill shown in a form view.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer;

import kd.bos.form.IFormView;

public interface InvoiceWriteService {
    /**
     * 回写发票
     * @param view @IFormView
     * @param data 发票数据
     */
    void writeInvoiceToBill(IFormView view, Object data);
}
