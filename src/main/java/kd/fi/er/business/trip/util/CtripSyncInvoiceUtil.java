package kd.fi.er.business.trip.util;

import kd.fi.er.common.ExternalConstants;

/**
 * Helpers for syncing XIECHENG's invoices of monthly checking bills.
 */
public class CtripSyncInvoiceUtil {

    /**
     * The settlement batch number of a XIECHENG checking bill's number: the number without the business-type code
     * it starts with (and without a "-operation type" end). Empty when the number does not start with a
     * business-type code or has nothing after it.
     */
    public static String dealBillNum(String billNum) {
        if (billNum == null) {
            return "";
        }
        String num = billNum.contains("-") ? billNum.substring(0, billNum.indexOf('-')) : billNum;
        String code = "";
        for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
            if (num.startsWith(businessType) && businessType.length() > code.length()) {
                code = businessType;
            }
        }
        return code.isEmpty() ? "" : num.substring(code.length()).trim();
    }
}
