// Stand-in for the host platform: conversions of run-file and stored values to property types.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {
    private Values() {
    }

    public static Object defaultOf(Class<?> type) {
        if (type == String.class) {
            return "";
        }
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (type == Long.class) {
            return 0L;
        }
        if (type == Integer.class) {
            return 0;
        }
        if (type == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }

    public static Class<?> classOf(String type) {
        switch (type) {
            case "decimal":
                return BigDecimal.class;
            case "long":
                return Long.class;
            case "integer":
                return Integer.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "object":
                return Object.class;
            case "localetext":
                return ILocaleString.class;
            default:
                return String.class;
        }
    }

    /** A value as the property type holds it. */
    public static Object convert(Class<?> type, Object v) {
        if (v == null) {
            return defaultOf(type);
        }
        if (type == BigDecimal.class) {
            return toDecimal(v);
        }
        if (type == Long.class) {
            return toLong(v);
        }
        if (type == Integer.class) {
            return (int) toLong(v);
        }
        if (type == Boolean.class) {
            return toBoolean(v);
        }
        if (type == Date.class) {
            return toDate(v);
        }
        if (type == ILocaleString.class && !(v instanceof ILocaleString)) {
            return new kd.bos.dataentity.entity.LocaleString(v.toString());
        }
        if (type == String.class && !(v instanceof String)) {
            return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
        }
        return v;
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** Compares two values as numbers, dates or texts; 0 when equal. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (isNumber(a) && isNumber(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        return text(a).compareTo(text(b));
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || v.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }

    private static String text(Object v) {
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    /** A value as printed by the host. */
    public static String show(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object name = o.containsProperty("name") ? o.get("name") : null;
            return "#" + o.getPkValue() + (name == null ? "" : "(" + show(name) + ")");
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : String.valueOf(v);
    }
}
