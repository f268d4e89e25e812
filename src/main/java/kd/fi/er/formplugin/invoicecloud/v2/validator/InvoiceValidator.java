package kd.fi.er.formplugin.invoicecloud.v2.validator;

import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * A check of the invoices of an import against the bill before they are written; it reports what it finds into
 * the context's results (level "error" stops the import).
 */
public interface InvoiceValidator {

    void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context);
}
