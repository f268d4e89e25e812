package kd.fi.er.business.bizinterface.common.tripreq;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateEdit;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The mobile trip request (er_tripreqbill_inter on the phone), filled in two steps: the basic information (step
 * 0) and the trips (step 1).
 */
public interface ITripReqMobService {

    /**
     * The step bar at the top: the step the person is on ("topstep" in the page cache) and its title
     * ("steptitle": "1/2 基本信息" or "2/2 行程信息", with the bill number once it has one).
     */
    default void setTopStep(IFormView view, DynamicObject bill, int step) {
        view.getPageCache().put("topstep", String.valueOf(step));
        String title = step == 0 ? ResManager.loadKDString("1/2 基本信息", "ITripReqMobService_0", "fi-er-business")
                : ResManager.loadKDString("2/2 行程信息", "ITripReqMobService_1", "fi-er-business");
        String billNo = bill != null && bill.containsProperty("billno") ? bill.getString("billno") : null;
        setText(view, "steptitle", billNo == null || billNo.isEmpty() ? title : title + " " + billNo);
    }

    /** The trips' title ("triptitle"): how many trips the bill has and how many days they plan in all. */
    default void setTripTitle(IFormView view) {
        DynamicObjectCollection trips = view.getModel().getEntryEntity("tripentry");
        long days = 0;
        for (DynamicObject trip : trips) {
            Object day = trip.containsProperty("tripday") ? trip.get("tripday") : null;
            days += day instanceof Number ? ((Number) day).longValue() : 0L;
        }
        setText(view, "triptitle", String.format(ResManager.loadKDString("行程（%1$s段，共%2$s天）", "ITripReqMobService_2",
                "fi-er-business"), trips.size(), days));
    }

    /**
     * The earliest day the phone's trip dates ("startdatemob", "enddatemob") offer: today when the company lets
     * trips be picked from today on (ErCommonUtils.getTripDateSelectRange "1"), else no bound.
     */
    default void setMobTripDateRangeMin(IFormView view) {
        Long company = ErCommonUtils.getPk(view.getModel().getValue("company"));
        if (!"1".equals(ErCommonUtils.getTripDateSelectRange(company))) {
            return;
        }
        Date today = ErCommonUtils.getDateFromLocalDate(java.time.LocalDate.now());
        for (String key : new String[]{"startdatemob", "enddatemob"}) {
            Control control = view.getControl(key);
            if (control instanceof DateEdit) {
                ((DateEdit) control).setMinDate(today);
            }
        }
    }

    /**
     * The overview of the trips ("gaiyaoflex"), opened or closed by a tap: each trip as "from - to (start ~ end)",
     * one a line, in the label "tripoverview".
     */
    default void setTripOverview(IFormView view) {
        boolean open = !"true".equals(view.getPageCache().get("tripoverview"));
        view.getPageCache().put("tripoverview", String.valueOf(open));
        view.setVisible(open, "gaiyaoflex");
        if (!open) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("MM-dd");
        StringBuilder text = new StringBuilder();
        for (DynamicObject trip : view.getModel().getEntryEntity("tripentry")) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(name(trip.get("from"))).append(" - ").append(name(trip.get("to")));
            Date start = trip.getDate("startdate");
            Date end = trip.getDate("enddate");
            if (start != null && end != null) {
                text.append(" (").append(format.format(start)).append(" ~ ").append(format.format(end)).append(')');
            }
        }
        setText(view, "tripoverview", text.toString());
    }

    /** A basedata value's name, or blank. */
    static String name(Object value) {
        return value instanceof DynamicObject && ((DynamicObject) value).getString("name") != null
                ? ((DynamicObject) value).getString("name") : "";
    }

    /** Sets a label's text, when the page has the label. */
    static void setText(IFormView view, String key, String text) {
        Control control = view.getControl(key);
        if (control instanceof Label) {
            ((Label) control).setText(text);
        }
    }
}
