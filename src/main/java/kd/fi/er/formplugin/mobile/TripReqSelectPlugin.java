package kd.fi.er.formplugin.mobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * The page choosing the trip request to book a supplier's travel for (er_tripreq_sel).
 */
public class TripReqSelectPlugin extends AbstractMobFormPlugin {

    private static final String TRIP_REQ = "er_tripreqbill";

    /** The current user's trip requests that the supplier can book for (see getData(String, boolean)), trips ended or not. */
    public static List<Map<String, Object>> getData(String server) {
        return getData(server, false);
    }

    /**
     * The current user's approved trip requests (er_tripreqbill, "E") that the supplier can book for: none when
     * the supplier is not enabled. With onlyOngoing, only requests with a trip not ended yet (a trip row's
     * "enddate" today or later). Each as id, bill number, form id, description and its first trip's dates.
     */
    public static List<Map<String, Object>> getData(String server, boolean onlyOngoing) {
        List<Map<String, Object>> bills = new ArrayList<>();
        if (server == null || !TripCommonUtil.isEnbleServer(server)) {
            return bills;
        }
        QFilter filter = new QFilter("applier", "=", CommonServiceHelper.getCurrentUserID());
        filter.and(new QFilter("billstatus", "=", "E"));
        Date today = TripCommonUtil.strToDate(TripCommonUtil.DateToShortStr(TimeServiceHelper.getCurrentSystemTime()), "yyyy-MM-dd");
        for (DynamicObject bill : BusinessDataServiceHelper.load(TRIP_REQ, "id,billno,description,tripentry", filter.toArray(), "billno")) {
            Date start = null;
            Date end = null;
            boolean ongoing = false;
            for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
                if (start == null) {
                    start = trip.getDate("startdate");
                    end = trip.getDate("enddate");
                }
                ongoing |= trip.getDate("enddate") != null && !trip.getDate("enddate").before(today);
            }
            if (onlyOngoing && !ongoing) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", bill.getPkValue());
            row.put("billno", bill.getString("billno"));
            row.put("formid", TRIP_REQ);
            row.put("description", bill.getString("description"));
            row.put("startdate", start == null ? null : TripCommonUtil.DateToShortStr(start));
            row.put("enddate", end == null ? null : TripCommonUtil.DateToShortStr(end));
            bills.add(row);
        }
        return bills;
    }
}
