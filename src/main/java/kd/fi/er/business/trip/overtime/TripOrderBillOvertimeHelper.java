package kd.fi.er.business.trip.overtime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;

/**
 * Finds the trip orders a traveller has left unreimbursed for too long.
 */
public class TripOrderBillOvertimeHelper {

    /** Days an order may wait for its reimbursement when the system parameter "orderovertimedays" sets none. */
    private static final int DEFAULT_DAYS = 30;

    /**
     * The user's priced orders (er_allorderbill, "applier") that are not reimbursed and were booked
     * ("orderdate") longer ago than the allowed days.
     */
    public List<DynamicObject> getOrderToRemind(Long userId) {
        Object days = SystemParamServiceHelper.getSystemParameter("orderovertimedays");
        Calendar limit = Calendar.getInstance();
        limit.setTime(TimeServiceHelper.getCurrentSystemTime());
        limit.add(Calendar.DAY_OF_MONTH, -(days == null ? DEFAULT_DAYS : Integer.parseInt(days.toString().trim())));
        QFilter filter = new QFilter("applier", "=", userId);
        filter.and(new QFilter("isreimburse", "=", Boolean.FALSE));
        filter.and(new QFilter("orderdate", "<", limit.getTime()));
        List<DynamicObject> orders = new ArrayList<>();
        for (DynamicObject order : BusinessDataServiceHelper.load("er_allorderbill", "id, oabillnum, orderdate, totalamount",
                filter.toArray(), "orderdate")) {
            if (ConvertUtil.getOrderAmountInit().compareTo(order.getBigDecimal("totalamount")) != 0) {
                orders.add(order);
            }
        }
        return orders;
    }
}
