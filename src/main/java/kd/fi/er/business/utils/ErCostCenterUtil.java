package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Cost centers (bos_costcenter): the center a cost department belongs to, and the company that bears its costs.
 */
public class ErCostCenterUtil {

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
}
