package kd.fi.er.common.sysparam;

/**
 * Where a bill shows its counterparty unit (the "unitshowtype" parameter): once in the header for every
 * row, or on each expense row.
 */
public enum UnitShowTypeEnum {
    HEAD("1"),
    ENTRY("2");

    private final String value;

    UnitShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The show type of a parameter value; null for an unknown value. */
    public static UnitShowTypeEnum getByValue(String value) {
        for (UnitShowTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
