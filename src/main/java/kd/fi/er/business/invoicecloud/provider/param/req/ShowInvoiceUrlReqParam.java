package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * A request for the invoice cloud's invoice list page, as the deprecated modal list entry took it (it now shows
 * nothing).
 */
public class ShowInvoiceUrlReqParam {
}
