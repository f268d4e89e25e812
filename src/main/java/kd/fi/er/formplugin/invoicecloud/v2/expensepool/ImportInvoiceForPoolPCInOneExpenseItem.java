package kd.fi.er.formplugin.invoicecloud.v2.expensepool;

import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimByItemEntry;

/**
 * The base of the PC import of invoices into one expense row of an expense-pool bill: the row's invoices share the
 * bill's currency (see InvoiceCurrencyValidator).
 */
public abstract class ImportInvoiceForPoolPCInOneExpenseItem extends AbstractImportInvoiceForReimByItemEntry {
}
