package kd.fi.er.common;

/**
 * How strictly a company holds bills to trip or vehicle standards: not at all, with a tip, or by asking the
 * person to describe why a row goes over the standard.
 */
public enum ControlMethodEnum {
    NO_CONTROL("0"), TIP_CONTROL("1"), DESC_CONTROL("2");

    private final String value;

    ControlMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The method a parameter value names; NO_CONTROL for an empty or unknown value. */
    public static ControlMethodEnum of(Object value) {
        for (ControlMethodEnum method : values()) {
            if (method.value.equals(value == null ? null : value.toString())) {
                return method;
            }
        }
        return NO_CONTROL;
    }
}
