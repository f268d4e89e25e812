package kd.fi.er.common;

/**
 * Codes the travel suppliers' own data uses.
 */
public class ExternalConstants {

    /**
     * The business-type codes a XIECHENG monthly checking bill's number starts with (flights, international
     * flights, hotels, trains, cars), before the supplier's settlement batch number.
     */
    public static final String[] CTRIP_BUSINESSTYPE = {"FLT", "IFLT", "HTL", "TRN", "CAR"};
}
