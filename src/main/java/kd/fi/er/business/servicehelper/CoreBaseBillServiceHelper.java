package kd.fi.er.business.servicehelper;

import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Organization look-ups that bills start from.
 */
public class CoreBaseBillServiceHelper {

    /**
     * The id of the company a department belongs to, or null when it belongs to none.
     */
    public static Long initCompanyByDept(Long deptId) {
        if (deptId == null || deptId == 0L) {
            return null;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        return company == null ? null : (Long) company.get("id");
    }
}
