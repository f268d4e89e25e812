package kd.fi.er.common;

/**
 * The kinds of car use a vehicle setting (er_trip_vehicle_setting "vehicletype") stands for.
 */
public enum CarTypeEnum {
    /** A car on a business trip, booked under a trip request. */
    TRAVEL("1"),
    /** A car for daily business, booked under a daily vehicle request. */
    DAILY("2"),
    /** A car home after overtime work, booked directly. */
    OVERTIME("3"),
    /** A car for overtime on a holiday, booked under a daily vehicle request. */
    HOVERTIME("4");

    private final String code;

    CarTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
