package kd.fi.er.business.trip.supplier.ctrip.invoke;

/**
 * Full pull of Ctrip's domestic places.
 */
public class CTripCityChinaInvoke extends CTripCityInvoke {
    @Override
    protected String getApi() {
        return "CTrip_City_China";
    }
}
