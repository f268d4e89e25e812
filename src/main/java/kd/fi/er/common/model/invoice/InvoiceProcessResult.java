package kd.fi.er.common.model.invoice;

import java.util.ArrayList;
import java.util.List;

/**
 * What one service (a validator or a step) of the invoice import reported: its name and its messages, in order.
 */
public class InvoiceProcessResult {

    private String serviceName;
    private final List<InvoiceProcessMessage> processResult = new ArrayList<>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /** The messages, to read or to add to. */
    public List<InvoiceProcessMessage> getProcessResult() {
        return processResult;
    }
}
