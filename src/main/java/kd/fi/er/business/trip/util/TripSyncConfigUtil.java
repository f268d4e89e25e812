package kd.fi.er.business.trip.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The trip integration's sync settings: rows of er_trip_syncconfig, a setting number with its value.
 */
public class TripSyncConfigUtil {

    private static String getValue(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("er_trip_syncconfig", "number,value",
                new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? null : row.getString("value");
    }

    /** Whether the setting is on ("true" or "1"); false when it is missing. */
    public static boolean getBoolean(String number) {
        String value = getValue(number);
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    /** The setting as a whole number; the default when it is missing or not a number. */
    public static int getIntValue(String number, int defaultValue) {
        String value = getValue(number);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The setting as one of the allowed whole numbers; the default when it is missing, not a number or not allowed. */
    public static int getIntValue(String number, int defaultValue, java.util.List<Integer> allowed) {
        int value = getIntValue(number, defaultValue);
        return allowed == null || allowed.contains(value) ? value : defaultValue;
    }

    /** The setting's value as written; null when it is missing. */
    public static String getTripsyncSettingByKey(String number) {
        return getValue(number);
    }
}
