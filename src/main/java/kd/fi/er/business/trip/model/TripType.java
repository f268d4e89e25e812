package kd.fi.er.business.trip.model;

/**
 * The kinds of trip a travel supplier bills: each kind's operation type (the code a checking bill's number ends
 * in), its monthly checking-bill detail form, the field mapping that syncs those details, and the business type
 * names a supplier's settlement uses for it.
 */
public enum TripType {
    PLANE("1", "er_planecheckingbill", "D_SyncCheckBill_Plane", "flight"),
    _PLANE("2", "er_planecheckingbill", "D_SyncCheckBill_InterPlane", "intl_flight"),
    HOTEL("3", "er_hotelcheckingbill", "D_SyncCheckBill_Hotel", "hotel"),
    _HOTEL("4", "er_hotelcheckingbill", "D_SyncCheckBill_InterHotel", "intl_hotel"),
    TRAIN("5", "er_traincheckingbill", "D_SyncCheckBill_Train", "train"),
    CAR("6", "er_vehiclecheckingbill", "D_SyncCheckBill_Car", "car"),
    DD_TAXI("7", "er_vehiclecheckingbill", "D_SyncCheckBill_Taxi", "taxi"),
    MEAL("8", "er_mealcheckingbill", "D_SyncCheckBill_Meal", "meal"),
    DD_DESIGNATED_DRIVING("9", "er_vehiclecheckingbill", "D_SyncCheckBill_Driving", "designated_driving");

    private final String operationtype;
    private final String checking;
    private final String fieldmapnumber;
    private final String businessType;

    TripType(String operationtype, String checking, String fieldmapnumber, String businessType) {
        this.operationtype = operationtype;
        this.checking = checking;
        this.fieldmapnumber = fieldmapnumber;
        this.businessType = businessType;
    }

    /** The kind's name, as the kinds are compared by. */
    public String getType() {
        return name();
    }

    public String getOperationtype() {
        return operationtype;
    }

    /** The checking-bill detail form of this kind. */
    public String getChecking() {
        return checking;
    }

    /** The field mapping that syncs this kind's checking details from the supplier. */
    public String getFieldmapnumber() {
        return fieldmapnumber;
    }

    /**
     * The kind of a supplier's business type: its business type name, its operation type or the kind's own name;
     * null when none matches.
     */
    public static TripType getTripType(String businessType) {
        for (TripType type : values()) {
            if (type.businessType.equalsIgnoreCase(businessType) || type.operationtype.equals(businessType)
                    || type.name().equalsIgnoreCase(businessType)) {
                return type;
            }
        }
        return null;
    }
}
