package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * The companies of the travelers' departments: for each department, the company it belongs to as the
 * organization pattern gives it ("id", "number", "name"), found once for a whole pass over a bill.
 */
public class DepCompanyObj {

    private final Map<Long, Map<String, Object>> orgByPattern = new HashMap<>();

    /** Finds the company of each department; a department of no company is left out. */
    public void initialMapByOrgs(Set<Long> orgIds) {
        orgByPattern.clear();
        for (Long orgId : orgIds) {
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgId);
            if (company != null && company.get("id") != null) {
                orgByPattern.put(orgId, company);
            }
        }
    }

    /** The department's company id; null when it has none. */
    public Long getCompanyId(Long orgId) {
        Map<String, Object> company = orgByPattern.get(orgId);
        return company == null ? null : (Long) company.get("id");
    }

    public Map<Long, Map<String, Object>> getOrgByPattern() {
        return orgByPattern;
    }
}
