package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * A request for the invoice cloud's import page, as the deprecated PC and mobile entries of the invoice cloud pages
 * took it (they now take the bill's own values and ignore it).
 */
public class ImportInvoiceIframeUrlReqParam {
}
