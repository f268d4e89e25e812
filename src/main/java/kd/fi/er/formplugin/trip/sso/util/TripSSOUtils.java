package kd.fi.er.formplugin.trip.sso.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * Single sign-on to the travel suppliers' booking pages.
 */
public class TripSSOUtils {

    /** The home entry (control key) of each travel supplier's booking platform, by the supplier's number. */
    public static final Map<String, String> SERVER_AND_CONTROLKEY_MAP;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("CHAILVYIHAO", "travelnoone_home");
        map.put("XIECHENG", "corp_home");
        map.put("TONGCHENG", "dtg_home");
        map.put("ALI", "ali_home");
        map.put("QICHENG", "qicheng_home");
        map.put("MEIYA", "meiya_home");
        map.put("FANJIA", "fj_home");
        map.put("DIDI", "didi_home");
        map.put("GAODE", "gaode_home");
        map.put("TripBiz", "tripbiz_home");
        map.put("CHENGXI", "cx_home");
        SERVER_AND_CONTROLKEY_MAP = java.util.Collections.unmodifiableMap(map);
    }

    /**
     * Signs the current user on to the booking page behind an entry of the trip home (its control key, e.g.
     * "ctrip"): the trip page opens for that key on the mobile.
     */
    public static void commonLogin(String controlKey, IFormView view) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("isPC", false);
        params.put("key", controlKey);
        TripCommonUtil.openTripPage(view, params);
    }

    /** Signs the current user on to DiDi's own platform for the entry's business ("didi_car": car) on the mobile. */
    public static void didiLogin(String controlKey, IFormView view) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("view", view);
        params.put("businessType", controlKey.replace("didi_", ""));
        kd.fi.er.business.trip.service.factory.TripServiceFactory.getTripService("DiDiTripService").login(params);
    }
}
