package kd.fi.er.business.trip.dailybiz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Links between trip bookings and the expense bills that reimburse them.
 */
public class TripBusinessRelatDailyBusinessUtil {

    /** The person an order was booked for: the order's "applier"; null when it names none. */
    public static Long getOrderTravelerId(DynamicObject order) {
        return order.containsProperty("applier") ? ErCommonUtils.getPk(order.get("applier")) : null;
    }
}
