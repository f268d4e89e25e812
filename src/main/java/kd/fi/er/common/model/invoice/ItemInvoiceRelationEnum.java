package kd.fi.er.common.model.invoice;

/**
 * How expense rows and invoices are matched in one relation: one expense row to one invoice, N expense rows sharing
 * one invoice, one expense row to N invoices, or N to N.
 */
public enum ItemInvoiceRelationEnum {
    IsOneForOne,
    IsNForOne,
    IsOneForN,
    IsNForN
}
