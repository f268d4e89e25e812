package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Invoice rules of expense bills.
 */
public class InvoiceUtils {

    /**
     * Whether an expense row's invoices are checked for amounts over the expense follows its expense item's
     * setting ("isovercheck"); the row takes it in its field of that name, when the bill has one. With
     * isSubEntry the row is a sub-entry row under the entry row parentRow, else a row of its entry.
     */
    public static void setOverCheckByExpenseItem(IDataModel model, Object expenseItem, int row, int parentRow,
                                                 boolean isSubEntry) {
        if (model.getProperty("isovercheck") == null) {
            return;
        }
        boolean overCheck = expenseItem instanceof DynamicObject
                && ((DynamicObject) expenseItem).getBoolean("isovercheck");
        if (isSubEntry) {
            model.setValue("isovercheck", overCheck, row, parentRow);
        } else {
            model.setValue("isovercheck", overCheck, row);
        }
    }

    /** A bill's invoicing company ("invoicecompany", when the bill has one) follows its company. */
    public static void changeAutoInvoice(IDataModel model, kd.bos.form.IFormView view, Long companyId) {
        if (model.getProperty("invoicecompany") != null) {
            model.setValue("invoicecompany", companyId);
        }
    }
}
