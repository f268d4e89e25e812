package kd.fi.er.business.businessutil;

/**
 * Step-by-step filling of trip reimbursements (the bill filled in steps, "enablestep").
 */
public class TripreimburseByStepUtil {

    /**
     * The step mode a pushed reimbursement gets: -1 (left as it is) when step filling is not switched on (isStep)
     * or the push does not say (isAuto null); else 1 when the push asks for step filling (isAuto true), 0 when it
     * asks for a bill filled at once (false).
     */
    public static int getStepAndAutoIntResult(Boolean isStep, Boolean isAuto) {
        if (!Boolean.TRUE.equals(isStep) || isAuto == null) {
            return -1;
        }
        return isAuto ? 1 : 0;
    }
}
