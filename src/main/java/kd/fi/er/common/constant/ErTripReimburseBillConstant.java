package kd.fi.er.common.constant;

/**
 * Values of the trip reimbursement bill's fields.
 */
public class ErTripReimburseBillConstant {

    /** How an expense is settled ("settlementtype"): paid by the traveller, or by the company each month. */
    public enum SettlementType {
        PersonalSettlement("0"),
        MonthlySettlement("1");

        private final String value;

        SettlementType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
