package kd.fi.er.business.trip.service.factory;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.service.imp.SupplierTripService;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * The travel suppliers' services by name: "DiDiTripService" (DIDI), "TTripService" (CHAILVYIHAO), "CTripService"
 * (XIECHENG). An unknown name has none (null).
 */
public class TripServiceFactory {

    private static final Map<String, Supplier> SERVICES = new HashMap<>();

    static {
        SERVICES.put("DiDiTripService", Supplier.DIDI);
        SERVICES.put("TTripService", Supplier.CHAILVYIHAO);
        SERVICES.put("CTripService", Supplier.XIECHENG);
    }

    public static ITripService getTripService(String serviceName) {
        Supplier supplier = SERVICES.get(serviceName);
        return supplier == null ? null : new SupplierTripService(supplier.getValue());
    }
}
