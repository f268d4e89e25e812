package kd.fi.er.business.travelmatch.model;

import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;

/**
 * The trips a person confirmed after the AI built them from the invoices: how they differ from the bill's trips.
 */
public class AITravelRecord {

    private TravelRecordMap travelRecordMap;

    public TravelRecordMap getTravelRecordMap() {
        return travelRecordMap;
    }

    public void setTravelRecordMap(TravelRecordMap travelRecordMap) {
        this.travelRecordMap = travelRecordMap;
    }
}
