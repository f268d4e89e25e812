package kd.fi.er.common.constant.formproperties.mainbill.trip;

/**
 * What the trip reimbursement bill's steps leave for each other on the current thread.
 */
public class TripReimburseBill {

    /**
     * Whether the trip row being worked out touches a high season (TripHighSeasonStandardUtil.getHighSeasonDays
     * sets it true), even when none of its days count.
     */
    public static final ThreadLocal<Object> objectThreadLocal = new ThreadLocal<>();
}
