package kd.fi.er.common.utils;

import java.util.Collection;

import com.alibaba.fastjson.JSON;

/**
 * Small text helpers of the expense app.
 */
public class Er {

    /** The value as JSON text. */
    public static String objToJson(Object value) {
        return JSON.toJSONString(value);
    }

    /** The values' texts joined by the separator. */
    public static String join(Collection<?> values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(value);
        }
        return joined.toString();
    }
}
