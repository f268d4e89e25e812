package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Cost centers (bos_costcenter): the center a cost department belongs to, and the company that bears its costs.
 */
public class ErCostCenterUtil {

    /**
     * Where a bill keeps its cost department, cost company and cost center: "head" for the header, else the
     * entry (card entry) holding them per row.
     */
    public static final java.util.Map<String, kd.bos.dataentity.ThreeTuple<String, String, String>> COSTDEPT_COSTCENTER_MAP;

    static {
        java.util.Map<String, kd.bos.dataentity.ThreeTuple<String, String, String>> map = new java.util.LinkedHashMap<>();
        map.put("head", new kd.bos.dataentity.ThreeTuple<>("costdept", "costcompany", "std_costcenter"));
        map.put("expenseentryentity", new kd.bos.dataentity.ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        COSTDEPT_COSTCENTER_MAP = java.util.Collections.unmodifiableMap(map);
    }


    /** The enabled cost center of a cost department ("dept"), or null. */
    public static DynamicObject getCostCenterByCostDept(Long costDeptId) {
        if (costDeptId == null || costDeptId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("dept", "=", costDeptId);
        filter.and("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingle("bos_costcenter", "id,number,name,dept,accountorg", new QFilter[]{filter});
    }

    /** The company that bears a cost center's costs (its accounting org), or null. */
    public static DynamicObject getCostCompanyByCostCenter(DynamicObject costCenter) {
        return costCenter == null ? null : costCenter.getDynamicObject("accountorg");
    }

    /**
     * Fills a bill's empty header cost center from its cost department (the department's enabled cost
     * center), when the bill has both fields.
     */
    public static void dealCostCenter(kd.bos.form.IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        kd.bos.dataentity.ThreeTuple<String, String, String> head = COSTDEPT_COSTCENTER_MAP.get("head");
        if (model.getProperty(head.item1) == null || model.getProperty(head.item3) == null
                || model.getValue(head.item3) != null) {
            return;
        }
        DynamicObject costCenter = getCostCenterByCostDept(ErCommonUtils.getPk(model.getValue(head.item1)));
        if (costCenter != null) {
            model.setValue(head.item3, costCenter.getPkValue());
        }
    }

    /**
     * After a row's cost company changed: a row's cost center ("std_entrycostcenter") whose costs another company
     * bears (its accounting org) than the row's cost company ("entrycostcompany") is cleared, in the bill's trip
     * rows ("tripentry") and expense rows.
     */
    public static void entryCostCompanyChange(kd.bos.form.IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getProperty("std_entrycostcenter") == null || model.getProperty("entrycostcompany") == null) {
            return;
        }
        for (String entry : new String[]{"tripentry", "expenseentryentity"}) {
            if (model.getProperty(entry) == null) {
                continue;
            }
            for (int i = 0; i < model.getEntryRowCount(entry); i++) {
                Object center = model.getValue("std_entrycostcenter", i);
                DynamicObject centerCompany = center instanceof DynamicObject
                        ? getCostCompanyByCostCenter(BusinessDataServiceHelper.loadSingle(((DynamicObject) center).getPkValue(), "bos_costcenter"))
                        : null;
                Long costCompany = ErCommonUtils.getPk(model.getValue("entrycostcompany", i));
                if (centerCompany != null && costCompany != null && !costCompany.equals(centerCompany.getPkValue())) {
                    model.setValue("std_entrycostcenter", null, i);
                }
            }
        }
    }

    /** Whether a cost center (bos_costcenter) has no cost centers under it ("isleaf"). */
    public static boolean isLeafCostCenter(Object costCenter) {
        Long id = ErCommonUtils.getPk(costCenter);
        DynamicObject center = id == null ? null : BusinessDataServiceHelper.loadSingle(id, "bos_costcenter");
        return center != null && (!center.containsProperty("isleaf") || center.getBoolean("isleaf"));
    }

    /** The header cost center changed: every trip row takes it ("std_entrycostcenter"). */
    public static void costCenterChangeForTrip(kd.bos.form.IFormView view, Object costCenter) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getProperty("std_entrycostcenter") == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            model.setValue("std_entrycostcenter", ErCommonUtils.getPk(costCenter), i);
        }
    }

    /** A trip row's cost center changed: its expense rows take it ("travelcostcenter"). */
    public static void costEntryCenterChangeForTripPC(kd.bos.form.IFormView view, Object costCenter, int row) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getProperty("travelcostcenter") == null || row < 0 || row >= model.getEntryRowCount("tripentry")) {
            return;
        }
        int rows = model.getEntryRowEntity("tripentry", row).getDynamicObjectCollection("entryentity").size();
        for (int j = 0; j < rows; j++) {
            model.setValue("travelcostcenter", ErCommonUtils.getPk(costCenter), j, row);
        }
    }

    /** An expense row's cost center changed: its cost company ("travelcostcompany") is the company bearing the center's costs. */
    public static void travelEntryCostCenterChangeForPC(kd.bos.form.IFormView view, Object costCenter, int row, int parentRow) {
        Long id = ErCommonUtils.getPk(costCenter);
        DynamicObject company = id == null ? null : getCostCompanyByCostCenter(BusinessDataServiceHelper.loadSingle(id, "bos_costcenter"));
        if (company != null && view.getModel().getProperty("travelcostcompany") != null) {
            view.getModel().setValue("travelcostcompany", company.getPkValue(), row, parentRow);
        }
    }

    /** The header cost company changed: a header cost center ("std_costcenter") whose costs another company bears is cleared. */
    public static void headCostCompanyChange(DynamicObject costCompany, kd.bos.form.IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getProperty("std_costcenter") == null || model.getValue("std_costcenter") == null) {
            return;
        }
        Long id = ErCommonUtils.getPk(model.getValue("std_costcenter"));
        DynamicObject company = getCostCompanyByCostCenter(BusinessDataServiceHelper.loadSingle(id, "bos_costcenter"));
        if (company == null || costCompany == null || !company.getPkValue().equals(costCompany.getPkValue())) {
            model.setValue("std_costcenter", null);
        }
    }

    /**
     * A bill's header cost center ("std_costcenter") from its cost department: the department's enabled cost
     * center, over the one it has when overwrite is true, else only when it has none.
     */
    public static void initHeadCostCenter(kd.bos.form.IFormView view, boolean overwrite) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (overwrite && model.getProperty("std_costcenter") != null && model.getProperty("costdept") != null) {
            DynamicObject costCenter = getCostCenterByCostDept(ErCommonUtils.getPk(model.getValue("costdept")));
            model.setValue("std_costcenter", costCenter == null ? null : costCenter.getPkValue());
            return;
        }
        dealCostCenter(view);
    }

    /**
     * Tells the user when the bill has no cost department or cost company (his organization gives none), so he
     * picks them himself. The type names where they are kept: "1" on the header.
     */
    public static void checkCostOrg(kd.bos.form.plugin.AbstractFormPlugin plugin, String type) {
        kd.bos.entity.datamodel.IDataModel model = plugin.getView().getModel();
        kd.bos.dataentity.ThreeTuple<String, String, String> head = COSTDEPT_COSTCENTER_MAP.get("head");
        if (!"1".equals(type) || model.getProperty(head.item1) == null || model.getProperty(head.item2) == null) {
            return;
        }
        if (model.getValue(head.item1) == null || model.getValue(head.item2) == null) {
            plugin.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "您所在的组织没有对应的费用承担部门或费用承担公司，请手工选择。", "ErCostCenterUtil_0", "fi-er-business"));
        }
    }

    /** A row's new cost center brings the company that bears its costs (its accounting org) as the row's cost company. */
    public static void costEntryCenterChangeForPC(kd.bos.form.IFormView view, Object costCenter, int rowIndex) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (!(costCenter instanceof DynamicObject) || model.getProperty("entrycostcompany") == null) {
            return;
        }
        DynamicObject company = getCostCompanyByCostCenter(BusinessDataServiceHelper.loadSingle(
                ((DynamicObject) costCenter).getPkValue(), "bos_costcenter"));
        if (company != null) {
            model.setValue("entrycostcompany", company.getPkValue(), rowIndex);
        }
    }
}
