package kd.fi.er.common.enums;

/**
 * The lists of "my bills" the workbench shows: the bills still to hand in (saved, not submitted) and those on
 * their way (submitted or in approval), by the bill statuses they hold.
 */
public enum MyBillQueryTypeEnum {
    UNDOLIST("A"),
    DOINGLIST("B", "D");

    private final String[] billStatus;

    MyBillQueryTypeEnum(String... billStatus) {
        this.billStatus = billStatus;
    }

    public String[] getBillStatus() {
        return billStatus;
    }
}
