package kd.fi.er.common.exception.invoice;

import kd.bos.exception.KDBizException;

/**
 * The invoice cloud refused or could not serve a request; its message says why.
 */
public class InvoiceCloudException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public InvoiceCloudException(String message) {
        super(message);
    }
}
