package kd.fi.er.business.trip.util;

/**
 * Helpers for syncing the invoice images of monthly checking bills.
 */
public class TripCheckingInvoiceImageInfoUtil {

    /**
     * The supplier's own number of a monthly checking bill: the app's number without its "-operation type" end
     * ("B1-3" is "B1"); a number without one is the supplier's as it is.
     */
    public static String dealBillNum(String billNum) {
        if (billNum == null) {
            return "";
        }
        int dash = billNum.lastIndexOf('-');
        return dash > 0 ? billNum.substring(0, dash) : billNum;
    }
}
