package kd.fi.er.common.model.trip;

/**
 * The forms a trip reimbursement opens in, with the mobile menu button that opens each.
 */
public enum TripReimburseOpenType {
    CARD("card", "mbmenuitem_reimbursement"),
    GRID("grid", "menu_tripreim_grid");

    private final String type;
    private final String mobBtn;

    TripReimburseOpenType(String type, String mobBtn) {
        this.type = type;
        this.mobBtn = mobBtn;
    }

    public String getType() {
        return type;
    }

    public String getMobBtn() {
        return mobBtn;
    }

    /** The open type of a code; the card form for an unknown one. */
    public static TripReimburseOpenType getTripReimburseOpenType(String type) {
        for (TripReimburseOpenType value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return CARD;
    }
}
