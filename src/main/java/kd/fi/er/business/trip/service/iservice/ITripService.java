package kd.fi.er.business.trip.service.iservice;

import java.util.Map;

/**
 * A travel supplier's services that the app calls by the service's name (see TripServiceFactory).
 */
public interface ITripService {

    /**
     * Syncs the supplier's settlement details of a period ("beginDate", "endDate") into the app's checking
     * details, and unless "needCreateCheckingBill" is "0" the monthly checking bills they belong to.
     */
    void synSettlementsFromTrip(Map<String, Object> params) throws Exception;

    /**
     * Syncs the invoice images of monthly checking bills ("all": their numbers, "plane" and "train" those of the
     * flight and train details) from the supplier ("server").
     */
    void syncCheckingImageInfoFromTrip(Map<String, Object> params);

    /**
     * Logs the user into the supplier's own platform for a kind of business ("businessType") and opens it on the
     * page that asks ("view").
     */
    void login(Map<String, Object> params);
}
