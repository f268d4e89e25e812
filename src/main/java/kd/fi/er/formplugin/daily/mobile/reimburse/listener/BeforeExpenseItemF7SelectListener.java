package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Narrows an expense item lookup to the enabled items a bill may use: items of no organization
 * (shared by all) and, when the row's cost department is filled in, the items created by the
 * company that department belongs to.
 */
public class BeforeExpenseItemF7SelectListener implements BeforeF7SelectListener {
    private final IFormView view;
    private final String costDeptKey;

    /** The bill's entity number tells nothing more about the items here and is accepted as callers give it. */
    public BeforeExpenseItemF7SelectListener(IFormView view, String billEntity, String costDeptKey) {
        this.view = view;
        this.costDeptKey = costDeptKey;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        IDataModel model = view.getModel();
        Object costDept = model.getProperty(costDeptKey) == null ? null : model.getValue(costDeptKey, e.getRow());
        Map<String, Object> company = costDept instanceof DynamicObject
                ? OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(costDept)) : null;
        QFilter scope = QFilter.isNull("createorg");
        if (company != null) {
            scope.or(new QFilter("createorg", "=", company.get("id")));
        }
        e.addCustomQFilter(filter.and(scope));
    }
}
