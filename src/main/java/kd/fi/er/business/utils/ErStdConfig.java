package kd.fi.er.business.utils;

/**
 * The app's standard configuration switches, read from the server's configuration (its system properties).
 */
public class ErStdConfig {

    /** The configured value of a key, or null when it is not configured. */
    public static String get(String key) {
        return System.getProperty(key);
    }

    /** Whether a switch is configured as "true". */
    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    /** Whether payees are kept apart by the organization that created them ("er.payeer.datasegregation"). */
    public static boolean getPayeerDataSegregation() {
        return getBoolean("er.payeer.datasegregation");
    }

    /**
     * Whether the invoice log traces the named class: "er.invoicelog.classes" lists the classes, comma separated,
     * or "*" for all.
     */
    public static boolean isInvoiceLogClassAllowed(String className) {
        String classes = get("er.invoicelog.classes");
        if (classes == null) {
            return false;
        }
        for (String c : classes.split(",")) {
            if ("*".equals(c.trim()) || c.trim().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Which missing values a new bill need not refuse on ("er.costcenterandcostcompanytips"): "costcenter",
     * "costcompany" or "all"; null when not configured.
     */
    public static String costCenterAndCostCompanyTips() {
        return get("er.costcenterandcostcompanytips");
    }

    /** Whether trip rows of daily travel (expense items of control type "4") get one standard day ("er.traveldailycontrol"). */
    public static boolean isTravelDailyControlled() {
        return getBoolean("er.traveldailycontrol");
    }

    /**
     * The formula of the price of an approved amount: the amount with tax less the deduction and the tax.
     */
    public static kd.fi.er.common.invoice.utils.calFunction.AmountFunction getApproveTaxFormulaFunction() {
        return (amount, deduction, tax) -> amount.subtract(deduction).subtract(tax);
    }

    /**
     * How loan bills relate to apply-project bills ("applyprojectbillRelated"): "2" ties a project reimbursement's
     * loans to its expense rows' project numbers; null when not configured.
     */
    public static String getApplyprojectbillRelated() {
        return get("applyprojectbillRelated");
    }
}
