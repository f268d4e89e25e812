package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * An extension run after invoices were written onto a bill.
 */
public interface IAfterProcessExtService {

    void afterProcess(IFormView view, InvoiceContext context);
}
