package kd.fi.er.business.invoicecloud.util;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Rules on billing-pool bills (er_billingpool).
 */
public class BillingPoolUtils {

    /** Only the bills the user collected. */
    public static final String RANGE_SELF = "SELF";
    /** The bills collected in the reimbursement's department ("org"). */
    public static final String RANGE_DEPT = "DEPT";
    /** The bills collected in the reimbursement's company ("company"). */
    public static final String RANGE_COMPANY = "COMPANY";

    /**
     * Whose pool bills a user may pick, by the configuration's collector range: SELF the user's own (collector),
     * DEPT those of the department in orgInfo ("org"), COMPANY those of the company in orgInfo ("company");
     * any other range, or a department or company that is not given, limits nothing (null).
     */
    public static QFilter getUserFilterByCollectorRange(String selectRange, Long userId, Map<String, Object> orgInfo) {
        if (RANGE_SELF.equals(selectRange)) {
            return new QFilter("collector", "=", userId);
        }
        Object org = orgInfo == null ? null : orgInfo.get("org");
        if (RANGE_DEPT.equals(selectRange) && org != null) {
            return new QFilter("org", "=", org);
        }
        Object company = orgInfo == null ? null : orgInfo.get("company");
        if (RANGE_COMPANY.equals(selectRange) && company != null) {
            return new QFilter("company", "=", company);
        }
        return null;
    }

    /** Opens a billing-pool bill (er_billingpool) to view, in a new tab. */
    public static void viewBillingPoolBill(kd.bos.form.IFormView view, Long poolId) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId("er_billingpool");
        parameter.setPkId(poolId);
        parameter.setStatus(kd.bos.bill.OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
