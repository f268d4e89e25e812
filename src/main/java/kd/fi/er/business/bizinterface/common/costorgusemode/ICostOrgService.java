package kd.fi.er.business.bizinterface.common.costorgusemode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.bizinterface.dto.CheckResult;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Rules of a bill's cost organizations (cost department and cost company), shared by the bill forms.
 */
public interface ICostOrgService {

    /** A bill's cost department ("costdept") must lie under its cost company ("costcompany"), when both are set. */
    default CheckResult checkOrgOnsubmit(DynamicObject bill) {
        Long costDept = bill.containsProperty("costdept") ? ErCommonUtils.getPk(bill.get("costdept")) : null;
        Long costCompany = bill.containsProperty("costcompany") ? ErCommonUtils.getPk(bill.get("costcompany")) : null;
        if (costDept == null || costDept == 0L || costCompany == null || costCompany == 0L) {
            return CheckResult.success();
        }
        Long deptCompany = CoreBaseBillServiceHelper.initCompanyByDept(costDept);
        return costCompany.equals(deptCompany) ? CheckResult.success()
                : CheckResult.fail(ResManager.loadKDString("费用承担部门不属于费用承担公司。", "ICostOrgService_0", "fi-er-business"));
    }

    /**
     * Before a bill is submitted: each expense row's cost department ("entrycostdept") must lie under its cost
     * company ("entrycostcompany"). The messages of the rows that break it, each ending with a line break
     * (empty when all rows hold).
     */
    default StringBuilder checkCostOrgBeforeSubmit(kd.bos.form.IFormView view, String expenseEntryName) {
        StringBuilder sb = new StringBuilder();
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getDataEntityType().getProperty(expenseEntryName) == null) {
            return sb;
        }
        int row = 0;
        for (DynamicObject entry : model.getEntryEntity(expenseEntryName)) {
            row++;
            Long costDept = entry.containsProperty("entrycostdept") ? ErCommonUtils.getPk(entry.get("entrycostdept")) : null;
            Long costCompany = entry.containsProperty("entrycostcompany") ? ErCommonUtils.getPk(entry.get("entrycostcompany")) : null;
            if (costDept == null || costDept == 0L || costCompany == null || costCompany == 0L) {
                continue;
            }
            if (!costCompany.equals(CoreBaseBillServiceHelper.initCompanyByDept(costDept))) {
                sb.append(String.format(ResManager.loadKDString("第%s行费用明细：费用承担部门不属于费用承担公司。",
                        "ICostOrgService_1", "fi-er-business"), row)).append('\n');
            }
        }
        return sb;
    }
}
