package kd.fi.er.business.trip.supplier.didi.invoke;

import java.util.HashMap;

import host.SupplierServer;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCityUtil;

/**
 * Pulls DiDi's service cities and stores them as trip cities.
 */
public class DiDiTripCityInvoke {

    /** Calls DiDi's city interface and stores the cities it answers; returns how many were added or changed. */
    public int execute() {
        Object answer = SupplierServer.call(Supplier.DIDI.name(), "DiDi_City", new HashMap<>());
        return TripCityUtil.saveCities(Supplier.DIDI.name(), TripCityUtil.citiesOf(answer));
    }
}
