package kd.fi.er.business.invoicecloud.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Steps that follow an invoice import on the bill's form.
 */
public class InvoiceProcessUtil {

    /** Notes on the bill how many invoices it has (its invoice count), where the bill keeps it. */
    public static void updateInvoiceValidateSummary(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("invoiceentry") == null || model.getProperty("invoicecount") == null) {
            return;
        }
        model.setValue("invoicecount", model.getEntryRowCount("invoiceentry"));
    }
}
