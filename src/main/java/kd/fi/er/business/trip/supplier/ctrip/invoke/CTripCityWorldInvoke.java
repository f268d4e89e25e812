package kd.fi.er.business.trip.supplier.ctrip.invoke;

/**
 * Full pull of Ctrip's places abroad.
 */
public class CTripCityWorldInvoke extends CTripCityInvoke {
    @Override
    protected String getApi() {
        return "CTrip_City_World";
    }
}
