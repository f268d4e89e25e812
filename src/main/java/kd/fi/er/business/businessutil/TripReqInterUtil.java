package kd.fi.er.business.businessutil;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Rules of the trip request bill (er_tripreqbill_inter): its business type ("biztype": "1" a request, "2" a change
 * of an approved request) and the bills pushed down from it.
 */
public class TripReqInterUtil {

    /** Whether the bill is of the business type given. */
    public static boolean matchTripReqBiztype(DynamicObject bill, String biztype) {
        return bill != null && bill.containsProperty("biztype") && biztype.equals(bill.getString("biztype"));
    }

    /**
     * The message that the trips of a bill (entity, id) have bills pushed down from them already, so they can't be
     * cancelled as a whole; blank when there are none (or the bill is not saved yet).
     */
    public static String existDownBill(String entity, Long billId) {
        if (billId == null || billId == 0L) {
            return "";
        }
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entity, new Long[]{billId});
        boolean any = targets != null && targets.values().stream().anyMatch(ids -> ids != null && !ids.isEmpty());
        return any ? ResManager.loadKDString("行程已存在下游单据，不允许整单取消行程。", "TripReqInterUtil_0", "fi-er-business") : "";
    }
    /**
     * Of the given bills (entity, ids), those with a change in progress: a bill of the same entity of business type
     * "2" (a change) not yet approved (status other than "C") whose trip rows come from the bill's trip rows (their
     * "sourcetripid" is the id of one of the bill's trip rows).
     */
    public static java.util.Set<Long> existsTripReqChangeIng(String entity, java.util.List<Long> billIds) {
        java.util.Set<Long> changing = new HashSet<>();
        if (billIds == null || billIds.isEmpty()) {
            return changing;
        }
        java.util.Map<Long, Long> billOfTrip = new java.util.HashMap<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entity, "id, tripentry.id",
                new kd.bos.orm.query.QFilter("id", "in", billIds).toArray())) {
            if (row.get("tripentry.id") != null && row.getLong("tripentry.id") != 0L) {
                billOfTrip.put(row.getLong("tripentry.id"), row.getLong("id"));
            }
        }
        if (billOfTrip.isEmpty()) {
            return changing;
        }
        kd.bos.orm.query.QFilter changes = new kd.bos.orm.query.QFilter("biztype", "=", "2")
                .and(new kd.bos.orm.query.QFilter("billstatus", "!=", "C"))
                .and(new kd.bos.orm.query.QFilter("tripentry.sourcetripid", "in", new java.util.ArrayList<>(billOfTrip.keySet())));
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entity, "id, tripentry.sourcetripid",
                changes.toArray())) {
            Long original = billOfTrip.get(row.getLong("tripentry.sourcetripid"));
            if (original != null && original != row.getLong("id")) {
                changing.add(original);
            }
        }
        return changing;
    }
}
