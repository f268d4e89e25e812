package kd.fi.er.business.travelmatch.buildtrip;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.travelmatch.model.TravelRecord;

/**
 * Compares the trips the AI built with the trips entered by hand.
 */
public class TripBuilder {

    /** A trip as the confirmation control shows it. */
    public static JSONObject convertJSONObject(TravelRecord record) {
        return record == null ? new JSONObject() : (JSONObject) JSON.toJSON(record);
    }

    /**
     * The difference of two trip lists, matched by id: an id on both sides whose trips differ is an update pair
     * [AI, manual]; an AI trip with no manual one of its id (or with no id) is added; a manual trip with no AI
     * one of its id is deleted. Trips equal on both sides are left out.
     */
    public static TravelRecordMap checkTravelRecordsDiff(JSONArray aiTrips, JSONArray manualTrips) {
        TravelRecordMap map = new TravelRecordMap();
        Map<String, TravelRecord> manualById = new LinkedHashMap<>();
        for (int i = 0; manualTrips != null && i < manualTrips.size(); i++) {
            TravelRecord manual = manualTrips.getJSONObject(i).toJavaObject(TravelRecord.class);
            manualById.put(manual.getId() == null ? "#manual" + i : manual.getId(), manual);
        }
        for (int i = 0; aiTrips != null && i < aiTrips.size(); i++) {
            TravelRecord ai = aiTrips.getJSONObject(i).toJavaObject(TravelRecord.class);
            TravelRecord manual = ai.getId() == null ? null : manualById.remove(ai.getId());
            if (manual == null) {
                map.getAddNewRecord().add(ai);
            } else if (!ai.sameTrip(manual)) {
                map.getUpdateRecord().add(new TravelRecord[]{ai, manual});
            }
        }
        map.getDeleteRecord().addAll(manualById.values());
        return map;
    }
}
