package kd.fi.er.business.invoicecloud.v2.service;

/**
 * One step of the invoice import chain, working on the import's shared context.
 */
public interface IInvoiceService {

    void process();
}
