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
}
