package kd.fi.er.formplugin.invoicecloud.v2.service.model;

import kd.bos.form.events.ClosedCallBackEvent;

/**
 * An event of the invoice import (the invoice cloud's page closing) handed to the invoice services: the event itself,
 * with its action id and returned data.
 */
public class InvoiceEvent<T> {
    private final T event;

    public InvoiceEvent(T event) {
        this.event = event;
    }

    public T getEvent() {
        return event;
    }

    /** The action id the page was opened under; null when the event is not a page closing. */
    public String getActionId() {
        return event instanceof ClosedCallBackEvent ? ((ClosedCallBackEvent) event).getActionId() : null;
    }

    /** The data the page returned; null when the event is not a page closing. */
    public Object getReturnData() {
        return event instanceof ClosedCallBackEvent ? ((ClosedCallBackEvent) event).getReturnData() : null;
    }
}
