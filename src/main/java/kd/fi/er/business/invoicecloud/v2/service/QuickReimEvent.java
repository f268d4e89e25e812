package kd.fi.er.business.invoicecloud.v2.service;

/**
 * A request to an import plugin to run its quick-reimbursement step: the key of what started it (the click sign of
 * the configured plugin, or the callback key).
 */
public class QuickReimEvent {

    private final String clickKey;

    public QuickReimEvent(String clickKey) {
        this.clickKey = clickKey;
    }
}
