package kd.fi.er.business.utils;

/**
 * Which trip reimbursement form (card or grid) a user's company uses.
 */
public class TripReimOpenTypeUtils {

    /**
     * The open type ("card" or "grid") of the trip reimbursement for a user moving from one company to another:
     * the new company's setting; "card" when it sets none.
     */
    public static String getTripReimburseOpenType(Long oldCompanyId, Long companyId, Long userId) {
        String type = SystemParamterUtil.getTripReimburseType(companyId);
        return type == null ? "card" : type;
    }

    /** Whether the user's trip reimbursement opens the same way (card or grid) in the new company as in the old. */
    public static boolean isSameType(kd.bos.form.IFormView view, Long userId, Long oldCompanyId, Long newCompanyId) {
        return getTripReimburseOpenType(newCompanyId, oldCompanyId, userId)
                .equals(getTripReimburseOpenType(oldCompanyId, newCompanyId, userId));
    }
}
