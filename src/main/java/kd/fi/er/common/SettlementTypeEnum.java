package kd.fi.er.common;

/**
 * How a trip detail row is settled ("settlementtype"): paid by the traveller, or by the company each month
 * (see ErTripReimburseBillConstant.SettlementType, whose values these are).
 */
public enum SettlementTypeEnum {
    PERSONAL_SETTLEMENT(kd.fi.er.common.constant.ErTripReimburseBillConstant.SettlementType.PersonalSettlement.getValue()),
    MONTH_SETTLEMENT(kd.fi.er.common.constant.ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue());

    private final String code;

    SettlementTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
