package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import java.math.BigDecimal;

/**
 * Conversions of the orders a trip supplier sends.
 */
public class ConvertUtil {

    /** The total an order carries until the supplier has priced it. */
    public static BigDecimal getOrderAmountInit() {
        return BigDecimal.ZERO;
    }
}
