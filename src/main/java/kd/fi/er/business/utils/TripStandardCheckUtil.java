package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Checks of trip detail rows against the trip standards.
 */
public class TripStandardCheckUtil {

    /**
     * Whether a row's hotel or subsidy standard could not be found for want of its trip area: the row has no
     * area ("triparea"), so the person must fill it in.
     */
    public static boolean checkTripArea(DynamicObject detailEntry) {
        return detailEntry.getDynamicObject("triparea") == null;
    }
}
