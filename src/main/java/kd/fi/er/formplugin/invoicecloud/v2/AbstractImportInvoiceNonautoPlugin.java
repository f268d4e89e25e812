package kd.fi.er.formplugin.invoicecloud.v2;

/**
 * The base of the v2 import plugins that put the imported invoices onto the bill's invoice entry without creating
 * expense or trip item rows for them (the person relates invoices and rows afterwards).
 */
public abstract class AbstractImportInvoiceNonautoPlugin extends AbstractImportInvoicePlugin {

    /** No item rows are made, so the invoices are not matched to expense items. */
    @Override
    protected boolean isInvoiceMapExpenseItem() {
        return false;
    }
}
