package kd.fi.er.business.utils.model;

/**
 * Which amount of an expense row changed, so that the amounts resting on it are worked out again.
 */
public enum ChangeField {
    /** Everything: the row's offset switch changed. */
    All,
    /** The deductible tax ("deductibletax"). */
    DEDUCTIBLE_TAX,
    /** The tax amount ("taxamount"). */
    TAX_AMOUNT,
    /** The approved tax ("approvetax"). */
    APPROVE_TAX,
    /** The approved amount in the row's currency ("orientryappamount"). */
    ORIENTRYAPP_AMOUNT
}
