package kd.fi.er.common;

/**
 * The kinds of payee a bill's account row may hold; the type code is the entity the payee comes from
 * ("other" for a payee typed in by hand).
 */
public enum PayerTypeEnum {
    PAYER("er_payeer"),
    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer"),
    CASORG("bos_org"),
    OTHERCONTACTUNIT("cas_othercontactunit"),
    OTHER("other");

    private final String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The payee kind of a type code; null for an unknown code. */
    public static PayerTypeEnum getValue(String type) {
        for (PayerTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
