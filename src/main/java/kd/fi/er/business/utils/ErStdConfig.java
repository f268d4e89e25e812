package kd.fi.er.business.utils;

/**
 * The app's standard configuration switches: the rows of the standard configuration (er_stdconfig, table
 * t_er_stdconfig: key, value), kept in the app cache, else the server's configuration (its system properties).
 */
public class ErStdConfig {

    private static final String CACHE = "er_stdconfig";

    /** The configured value of a key, or null when it is not configured. */
    public static String get(String key) {
        String cached = kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils.get(CACHE, key);
        if (cached != null) {
            return cached;
        }
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne(CACHE, "value",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("key", "=", key)});
        if (row != null && row.getString("value") != null) {
            kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils.put(CACHE, key, row.getString("value"));
            return row.getString("value");
        }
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

    /** Whether the payee-account extension of the partner's product is switched on ("er.hisuo.ext"). */
    public static boolean isSupportHisuoExt() {
        return getBoolean("er.hisuo.ext");
    }

    /** Whether the invoice cloud runs against its production environment ("invoicecloud.prod"). */
    public static boolean isInvoiceCloudProd() {
        return getBoolean("invoicecloud.prod");
    }

    /** Whether invoices come from the partner invoice cloud ("invoicecloud.invoicecloudxh"). */
    public static boolean isInvoiceCloudXH() {
        return getBoolean("invoicecloud.invoicecloudxh");
    }

    /** Whether the invoice cloud is in test mode on the intranet ("intranet"). */
    public static boolean isDev() {
        return getBoolean("intranet");
    }

    /** Whether the PC import of invoices offers the data simulator ("invoice.show.simulator.pc"). */
    public static boolean getShowImportInvoiceDataSimulatorPC() {
        return getBoolean("invoice.show.simulator.pc");
    }

    /** Whether the invoice cloud pages run against the production environment (as isInvoiceCloudProd). */
    public static boolean isProduct() {
        return isInvoiceCloudProd();
    }

    /** Whether invoices may be imported as credits, negative amounts included ("er.invoice.credits"). */
    public static boolean getInvoicesCredits() {
        return getBoolean("er.invoice.credits");
    }

    /** Which invoice date an imported expense row takes as its expense date ("er.invoice.expensedate"); null when not configured. */
    public static String getExpenseDateValue() {
        return get("er.invoice.expensedate");
    }

    /** Whether an imported invoice must relate to an expense row ("er.invoice.mustwithexpense"). */
    public static boolean getInvoiceMustWithExpense() {
        return getBoolean("er.invoice.mustwithexpense");
    }

    /** Whether imported invoices are matched onto expense items precisely ("er.invoice.automappingitem"). */
    public static boolean getInvoiceAutoMappingItem() {
        return getBoolean("er.invoice.automappingitem");
    }

    /** Whether the invoice import logs its steps' messages ("er.invoice.importoutlog"). */
    public static boolean getImportInvoiceOutLog() {
        return getBoolean("er.invoice.importoutlog");
    }

    /**
     * Whether a bill's invoice settings (its invoice currency) come from the invoice cloud's settings of the cost
     * company rather than the reimbursement parameters of the company ("er.invoice.configfrominvoicecloud").
     */
    public static boolean getInvoiceConfigFrom() {
        return getBoolean("er.invoice.configfrominvoicecloud");
    }

    /** Whether the server runs the app's unit tests ("unittest"). */
    public static boolean isUnitTest() {
        return getBoolean("unittest");
    }

    /** Whether invoices related to one trip or expense row at once must be of one invoice type ("er.invoice.relatesametype"). */
    public static boolean isMustSameInvoiceTypeInRelatingInvoice() {
        return getBoolean("er.invoice.relatesametype");
    }

    /** Whether the mobile import of invoices offers the data simulator ("invoice.show.simulator.mob"). */
    public static boolean getShowImportInvoiceDataSimulatorMOB() {
        return getBoolean("invoice.show.simulator.mob");
    }

    /** Whether the mobile pages show invoices in the invoice cloud's H5 page ("invoicecloud.showinvoiceinh5"). */
    public static boolean isShowInvoiceInH5() {
        return getBoolean("invoicecloud.showinvoiceinh5");
    }

    /**
     * The sources ("itemfrom") of expense rows that come from an upstream bill whose invoices the bill takes over
     * ("er.invoice.upstreambillsource", comma separated); none when not configured.
     */
    public static java.util.List<String> getSourceOfUpstreamBill() {
        java.util.List<String> sources = new java.util.ArrayList<>();
        String value = get("er.invoice.upstreambillsource");
        if (value != null) {
            for (String source : value.split(",")) {
                if (!source.trim().isEmpty()) {
                    sources.add(source.trim());
                }
            }
        }
        return sources;
    }

    /**
     * How invoice attachments are counted ("er.invoice.attachment.counttype"): 0 (the default) takes the invoice
     * cloud's attachments onto the bill; any other type takes none.
     */
    public static int getInvoiceAttachmentCountType() {
        String value = get("er.invoice.attachment.counttype");
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /** Whether new invoice attachments are sent to the AI platform for classification ("er.enable.ocr"). */
    public static boolean getEnableOcr() {
        return getBoolean("er.enable.ocr");
    }

    /** The number of the AI platform's classifier attachments are sent to ("er.ocr.clsnumber"). */
    public static String getCLSNumber() {
        return get("er.ocr.clsnumber");
    }
}
