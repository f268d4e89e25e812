package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Narrows a cost department lookup to the organizations of the bill's company (the company itself
 * and the units under it). A bill without a company is not narrowed.
 */
public class BeforeCostDeptF7SelectListener implements BeforeF7SelectListener {
    private final IDataModel model;

    public BeforeCostDeptF7SelectListener(IDataModel model) {
        this.model = model;
    }

    /** For a form that edits one row of a bill: the bill is read through the form's own model. */
    public BeforeCostDeptF7SelectListener(IFormView view) {
        this(view.getModel());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object company = model == null || model.getProperty("company") == null ? null : model.getValue("company");
        Long companyId = company instanceof DynamicObject ? ErCommonUtils.getPk(company) : null;
        if (companyId == null || companyId == 0L) {
            return;
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            Map<String, Object> orgCompany = OrgUnitServiceHelper.getCompanyfromOrg(org.getLong("id"));
            if (orgCompany != null && companyId.equals(orgCompany.get("id"))) {
                orgs.add(org.getLong("id"));
            }
        }
        e.addCustomQFilter(new QFilter("id", "in", orgs));
    }
}
