package kd.fi.er.formplugin.trip.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Batch edits of travel orders and the records linked to them.
 */
public class BatchEditUtil {

    /** The checking (statement) entity of an order entity: er_planebill gives er_planecheckingbill. */
    public static String returnRelatedEntityId(String billType) {
        if (billType == null || !billType.endsWith("bill")) {
            return billType;
        }
        return billType.substring(0, billType.length() - "bill".length()) + "checkingbill";
    }

    /** Whether the entity has the property. */
    public static boolean checkPropIsExist(String prop, String entityId) {
        return entityId != null && MetadataServiceHelper.getDataEntityType(entityId).getProperty(prop) != null;
    }

    /** Sets one field to a value on every row of the entity that passes the filter, and saves them. */
    public static void updateBills(String entityId, String field, Object value, QFilter filter) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityId, "id," + field, new QFilter[]{filter});
        if (bills == null || bills.length == 0) {
            return;
        }
        for (DynamicObject bill : bills) {
            bill.set(field, value);
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * Links an order to the trip of a request bill (tripid): the trip entry whose dates hold the order's
     * departure date, else the bill's first trip entry; an order stays as it is when the bill has no trip.
     */
    public static void getTripId(DynamicObject order, DynamicObject reqBill) {
        if (!reqBill.containsProperty("tripentry")) {
            return;
        }
        DynamicObjectCollection trips = reqBill.getDynamicObjectCollection("tripentry");
        if (trips == null || trips.isEmpty()) {
            return;
        }
        DynamicObject chosen = trips.get(0);
        Date depart = order.containsProperty("departdate") ? order.getDate("departdate") : null;
        for (DynamicObject trip : trips) {
            Date start = trip.containsProperty("startdate") ? trip.getDate("startdate") : null;
            Date end = trip.containsProperty("enddate") ? trip.getDate("enddate") : null;
            if (depart != null && start != null && end != null && !depart.before(start) && !depart.after(end)) {
                chosen = trip;
                break;
            }
        }
        order.set("tripid", String.valueOf(chosen.getPkValue()));
    }
}
