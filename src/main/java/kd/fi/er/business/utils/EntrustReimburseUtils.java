package kd.fi.er.business.utils;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Entrusted reimbursement (er_entrustreimburse): a consignor lets a trustee fill in bills for him, for the bill types
 * of the record's scope (er_billtype, numbered "<bill entity>_BT") from its start date to its end date.
 */
public class EntrustReimburseUtils {

    private EntrustReimburseUtils() {
    }

    /**
     * The people the user may fill a bill of this entity for: himself, and each consignor who entrusted him with
     * this bill type for today.
     */
    public static Set<Long> addConsignor(Long userId, String billEntity) {
        Set<Long> users = new LinkedHashSet<>();
        users.add(userId);
        Date today = TimeServiceHelper.getCurrentSystemTime();
        QFilter filter = new QFilter("trustee", "=", userId)
                .and(new QFilter("startdate", "<=", today))
                .and(new QFilter("enddate", ">=", WorkCalendarHolidayUtils.startOfDay(today)))
                .and(new QFilter("entrustedscope.fbasedataid.number", "=", billEntity + "_BT"));
        for (DynamicObject row : QueryServiceHelper.query("er_entrustreimburse", "consignor", filter.toArray())) {
            users.add(row.getLong("consignor"));
        }
        return users;
    }
}
