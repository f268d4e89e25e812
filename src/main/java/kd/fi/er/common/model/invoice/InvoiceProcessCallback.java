package kd.fi.er.common.model.invoice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the results of an invoice import run on this thread, per service: register one before the import and
 * clear it afterwards; the import adds the results of its services to the registered callback.
 */
public class InvoiceProcessCallback {

    private static final ThreadLocal<InvoiceProcessCallback> CURRENT = new ThreadLocal<>();

    private final Map<String, InvoiceProcessResult> invoiceResult = new LinkedHashMap<>();

    /** Makes the callback the one this thread's imports report to. */
    public static void register(InvoiceProcessCallback callback) {
        CURRENT.set(callback);
    }

    /** Ends the registration on this thread. */
    public static void clear() {
        CURRENT.remove();
    }

    /** The callback registered on this thread, or null: where the import's services put their results. */
    public static InvoiceProcessCallback current() {
        return CURRENT.get();
    }

    /** The results, by service, in the order they came. */
    public Map<String, InvoiceProcessResult> getInvoiceResult() {
        return invoiceResult;
    }
}
