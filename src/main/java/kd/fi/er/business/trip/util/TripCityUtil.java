package kd.fi.er.business.trip.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The trip cities (er_tripcity) the suppliers serve, and their link to the administrative divisions.
 */
public class TripCityUtil {

    public static final String TRIP_CITY = "er_tripcity";

    /**
     * Links every trip city that has no administrative division yet to the division (bd_admindivision) of the
     * same name; cities with no such division stay unlinked.
     */
    public static void updateAdmindivisionIDList() {
        Map<String, Object> divisionIds = new HashMap<>();
        for (DynamicObject division : QueryServiceHelper.query("bd_admindivision", "id,name", null)) {
            divisionIds.putIfAbsent(division.getString("name"), division.get("id"));
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject city : BusinessDataServiceHelper.load(TRIP_CITY, "id,name,admindivision", null)) {
            Object divisionId = divisionIds.get(city.getString("name"));
            if (city.getLong("admindivision_id") == 0L && divisionId != null) {
                city.set("admindivision_id", divisionId);
                changed.add(city);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Stores the cities a supplier sent (each with "code" and "name", optionally "country"): a city of the
     * supplier already stored under that code gets the new name, any other is added. Rows without a code are
     * skipped. Returns how many cities were added or changed.
     */
    public static int saveCities(String server, List<Map<String, Object>> cities) {
        Map<String, DynamicObject> stored = new HashMap<>();
        for (DynamicObject city : BusinessDataServiceHelper.load(TRIP_CITY, "id,number,name,server,country",
                new QFilter[]{new QFilter("server", "=", server)})) {
            stored.put(city.getString("number"), city);
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (Map<String, Object> c : cities) {
            Object code = c.get("code");
            if (code == null || code.toString().trim().isEmpty()) {
                continue;
            }
            DynamicObject city = stored.get(code.toString());
            String name = c.get("name") == null ? "" : c.get("name").toString();
            String country = c.get("country") == null ? "" : c.get("country").toString();
            if (city == null) {
                city = BusinessDataServiceHelper.newDynamicObject(TRIP_CITY);
                city.set("number", code.toString());
                city.set("server", server);
                stored.put(code.toString(), city);
            } else if (name.equals(city.getString("name")) && country.equals(city.getString("country"))) {
                continue;
            }
            city.set("name", name);
            city.set("country", country);
            if (!changed.contains(city)) {
                changed.add(city);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return changed.size();
    }

    /** The list rows of a supplier's answer: the answer itself when a list, else its "cities" list. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> citiesOf(Object answer) {
        Object list = answer instanceof Map ? ((Map<String, Object>) answer).get("cities") : answer;
        List<Map<String, Object>> cities = new ArrayList<>();
        if (list instanceof List) {
            for (Object row : (List<Object>) list) {
                if (row instanceof Map) {
                    cities.add((Map<String, Object>) row);
                }
            }
        }
        return cities;
    }
}
