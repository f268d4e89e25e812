/*
 * Common contract for writing invoices into a bill; adapters here report "0" (v2) or "1" (v3).
 */
package kd.fi.er.formplugin.invoicecloud.unified;

import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.er.common.model.invoice.InvoiceVO;

public interface InvoiceImportExecutor {

    void execute(IFormView view, List<InvoiceVO> invoiceVOs);

    String getVersion();
}
