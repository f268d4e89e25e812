package kd.fi.er.common.type;

/**
 * How a company counts a trip's subsidy days: the nights between start and end (at least one day), or the
 * calendar days including both ends.
 */
public enum SubsidiesDayParamEnum {
    NORMAL_CONTROL(0), ADD_ONE_CONTROL(1);

    private final int value;

    SubsidiesDayParamEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The counting a parameter value names; NORMAL_CONTROL for any other value. */
    public static SubsidiesDayParamEnum of(int value) {
        return value == ADD_ONE_CONTROL.value ? ADD_ONE_CONTROL : NORMAL_CONTROL;
    }
}
