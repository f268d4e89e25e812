package kd.fi.er.common.invoice.utils.calFunction;

import java.math.BigDecimal;

/**
 * An amount formula over three amounts (for the approved-amount formula: the amount with tax, a deduction and the
 * tax).
 */
@FunctionalInterface
public interface AmountFunction {
    Object cal(BigDecimal amount, BigDecimal deduction, BigDecimal tax);
}
