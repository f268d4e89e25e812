package kd.fi.er.common.constant;

/**
 * Values of the trip expense items' fields.
 */
public class ErTripExpenseItemConstant {

    /** What a trip expense item pays for ("attribute"): a subsidy ("1") or a stay ("5"). */
    public enum Attribute {
        Subsidy("1"),
        Accommodation("5");

        private final String value;

        Attribute(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
