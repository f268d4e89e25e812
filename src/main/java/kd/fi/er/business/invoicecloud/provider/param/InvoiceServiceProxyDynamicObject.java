package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The bill an invoice service call is made for, as the invoice services see it.
 */
public class InvoiceServiceProxyDynamicObject {

    private final DynamicObject dynamicObject;

    public InvoiceServiceProxyDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }
}
