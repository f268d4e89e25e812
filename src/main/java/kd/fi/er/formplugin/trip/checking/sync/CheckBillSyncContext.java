package kd.fi.er.formplugin.trip.checking.sync;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;
import kd.fi.er.formplugin.trip.checking.processor.DIDICheckBillSyncProcessor;

/**
 * The registry of the suppliers' checking-bill processors: runs a request through the processor of its supplier.
 */
public class CheckBillSyncContext {

    private static final Map<String, ICheckBillSyncProcessor> PROCESSORS = new LinkedHashMap<>();

    static {
        register(new DIDICheckBillSyncProcessor());
    }

    private static void register(ICheckBillSyncProcessor processor) {
        PROCESSORS.put(processor.getProvider(), processor);
    }

    /** Runs the request through its supplier's processor; a supplier without one stops with a business error. */
    public void execute(CheckBillSyncRequest request) {
        ICheckBillSyncProcessor processor = PROCESSORS.get(request.getProvider());
        if (processor == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("服务商%s暂不支持获取月结账单。",
                    "CheckBillSyncContext_0", "fi-er-formplugin"), request.getProvider()));
        }
        processor.syncBill(request);
    }
}
