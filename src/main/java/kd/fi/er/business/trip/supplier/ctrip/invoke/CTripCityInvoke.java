package kd.fi.er.business.trip.supplier.ctrip.invoke;

import java.util.HashMap;

import host.SupplierServer;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCityUtil;

/**
 * Pulls the cities that changed at Ctrip and stores them as trip cities.
 */
public class CTripCityInvoke {

    /** The Ctrip interface this pull calls. */
    protected String getApi() {
        return "CTrip_City";
    }

    /** Calls the interface and stores the cities it answers; returns how many were added or changed. */
    public int execute() {
        Object answer = SupplierServer.call(Supplier.XIECHENG.name(), getApi(), new HashMap<>());
        return TripCityUtil.saveCities(Supplier.XIECHENG.name(), TripCityUtil.citiesOf(answer));
    }
}
