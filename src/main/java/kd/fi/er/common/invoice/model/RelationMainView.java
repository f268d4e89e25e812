package kd.fi.er.common.invoice.model;

/**
 * From which side a bill's invoice relations (invoiceandexpense) are read: keyed by the expense row or by the
 * invoice row.
 */
public enum RelationMainView {
    VIEW_EXPENSE,
    VIEW_INVOICE
}
