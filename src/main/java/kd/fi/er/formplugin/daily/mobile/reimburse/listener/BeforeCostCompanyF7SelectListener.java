package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Narrows a cost company lookup to the companies an expense may be charged to: the company the
 * cost department belongs to and the bill's own company.
 */
public class BeforeCostCompanyF7SelectListener implements BeforeF7SelectListener {
    private final Long costDeptId;
    private final Long companyId;

    public BeforeCostCompanyF7SelectListener(Long costDeptId, Long companyId) {
        this.costDeptId = costDeptId;
        this.companyId = companyId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        List<Long> companies = new ArrayList<>();
        Map<String, Object> deptCompany = costDeptId == null ? null : OrgUnitServiceHelper.getCompanyfromOrg(costDeptId);
        if (deptCompany != null && deptCompany.get("id") != null) {
            companies.add((Long) deptCompany.get("id"));
        }
        if (companyId != null && companyId != 0L && !companies.contains(companyId)) {
            companies.add(companyId);
        }
        e.addCustomQFilter(new QFilter("id", "in", companies));
    }
}
