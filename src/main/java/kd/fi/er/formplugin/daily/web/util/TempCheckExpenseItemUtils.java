package kd.fi.er.formplugin.daily.web.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Keeps a bill's expense items within reach of their cost department: an expense item created by an organization
 * (its "createorg") serves that company only, one of no organization serves all (the rule of the expense item
 * lookup, BeforeExpenseItemF7SelectListener).
 */
public class TempCheckExpenseItemUtils {

    /**
     * When trip row rowIndex gets cost department costDept, the expense items ("expenseitem") of its expense rows
     * ("entryentity") that belong to another company than the department's are cleared and the user is told.
     */
    public static void checkExpenseItemTrip(DynamicObject costDept, IDataModel model, IFormView view, int rowIndex) {
        if (costDept == null || rowIndex < 0 || rowIndex >= model.getEntryRowCount("tripentry")) {
            return;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(costDept));
        Long companyId = company == null ? null : (Long) company.get("id");
        DynamicObjectCollection rows = model.getEntryEntity("tripentry").get(rowIndex).getDynamicObjectCollection("entryentity");
        boolean cleared = false;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject item = rows.get(i).getDynamicObject("expenseitem");
            if (item == null || !item.containsProperty("createorg")) {
                continue;
            }
            Long owner = ErCommonUtils.getPk(item.get("createorg"));
            if (owner != null && owner != 0L && !owner.equals(companyId)) {
                model.setValue("expenseitem", null, i, rowIndex);
                cleared = true;
            }
        }
        if (cleared) {
            view.showTipNotification(ResManager.loadKDString("费用项目不属于费用承担部门所在公司，已清空，请重新选择。",
                    "TempCheckExpenseItemUtils_0", "fi-er-formplugin"));
        }
    }
}
