package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which trip requests may be reimbursed together.
 */
public class TripReimburseTypeControlUtils {

    /**
     * Whether the given bills (entity, ids) all belong to one applier company ("company"); true for none or one
     * bill.
     */
    public static boolean companyIsSame(List<Long> billIds, String entity) {
        if (billIds == null || billIds.size() < 2) {
            return true;
        }
        Set<Long> companies = new HashSet<>();
        for (DynamicObject bill : QueryServiceHelper.query(entity, "id, company", new QFilter("id", "in", billIds).toArray())) {
            companies.add(ErCommonUtils.getPk(bill.get("company")));
        }
        return companies.size() <= 1;
    }
}
