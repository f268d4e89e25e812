package kd.fi.er.business.businessutil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers shared by the trip request and trip reimbursement bills.
 */
public class TripReqAndReimburseUtil {

    /**
     * The address of a trip expense item's icon: an empty icon or a full ("http...") address stays as it is,
     * anything else is resolved against the context path, joined by exactly one slash. With an empty context
     * path the icon is returned as stored.
     */
    public static String getTripItemIcon(String contextPath, String icon) {
        if (StringUtils.isEmpty(icon) || icon.startsWith("http") || StringUtils.isEmpty(contextPath)) {
            return icon;
        }
        return StringUtils.removeEnd(contextPath, "/") + "/" + StringUtils.removeStart(icon, "/");
    }

    /**
     * Per bill, the destinations of its trip rows ("tripentry.to"), in trip order, each once, joined by ", ";
     * bills without trip rows are left out.
     */
    public static Map<Object, String> queryToCity(String entity, List<?> ids) {
        Map<Object, Set<String>> cities = new LinkedHashMap<>();
        if (ids == null || ids.isEmpty()) {
            return new HashMap<>();
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id, tripentry.to.name",
                new QFilter("id", "in", ids).toArray(), "tripentry.seq");
        for (DynamicObject row : rows) {
            String city = row.getString("tripentry.to.name");
            if (StringUtils.isNotEmpty(city)) {
                cities.computeIfAbsent(row.get("id"), k -> new LinkedHashSet<>()).add(city);
            }
        }
        Map<Object, String> result = new HashMap<>();
        for (Map.Entry<Object, Set<String>> e : cities.entrySet()) {
            result.put(e.getKey(), String.join(", ", e.getValue()));
        }
        return result;
    }
    /**
     * Puts a bill's trip rows ("tripentry") in order of their start dates ("startdate"; rows without one last, rows
     * of equal dates as they were) and numbers them 1, 2, ... ("seq").
     */
    public static void sortTripentry(DynamicObject bill) {
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        if (trips == null || trips.size() < 2) {
            if (trips != null && trips.size() == 1) {
                trips.get(0).set("seq", 1);
            }
            return;
        }
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>(trips);
        rows.sort(java.util.Comparator.comparing((DynamicObject row) -> row.getDate("startdate"),
                java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())));
        trips.clear();
        int seq = 1;
        for (DynamicObject row : rows) {
            row.set("seq", seq++);
            trips.add(row);
        }
    }
}
