package kd.fi.er.business.invoicecloud.v2.service;

/**
 * An import plugin that runs a quick-reimbursement step (building the bill from its invoices in one go) when asked.
 */
public interface IInvoiceQuickReimService {

    void quickReim(QuickReimEvent event);
}
