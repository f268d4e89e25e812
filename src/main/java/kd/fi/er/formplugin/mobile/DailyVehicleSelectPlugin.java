package kd.fi.er.formplugin.mobile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * The page choosing the daily vehicle request to book a supplier's car for (er_dailyvehicle_sel).
 */
public class DailyVehicleSelectPlugin extends AbstractMobFormPlugin {

    private static final String DAILY_VEHICLE = "er_dailyvehiclebill";

    /**
     * The current user's approved daily vehicle requests (er_dailyvehiclebill, "E") of a kind of car use
     * ("cartype"), when the supplier is enabled; each as id, bill number, form id and description.
     */
    public static List<Map<String, Object>> getData(String carType, String server) {
        List<Map<String, Object>> bills = new ArrayList<>();
        if (server == null || !TripCommonUtil.isEnbleServer(server)) {
            return bills;
        }
        QFilter filter = new QFilter("applier", "=", CommonServiceHelper.getCurrentUserID());
        filter.and(new QFilter("billstatus", "=", "E"));
        filter.and(new QFilter("cartype", "=", carType));
        for (DynamicObject bill : BusinessDataServiceHelper.load(DAILY_VEHICLE, "id,billno,description", filter.toArray(), "billno")) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", bill.getPkValue());
            row.put("billno", bill.getString("billno"));
            row.put("formid", DAILY_VEHICLE);
            row.put("description", bill.getString("description"));
            bills.add(row);
        }
        return bills;
    }
}
