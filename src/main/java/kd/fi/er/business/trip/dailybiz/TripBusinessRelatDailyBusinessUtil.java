package kd.fi.er.business.trip.dailybiz;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Links between trip bookings and the expense bills that reimburse them.
 */
public class TripBusinessRelatDailyBusinessUtil {

    /** The person an order was booked for: the order's "applier"; null when it names none. */
    public static Long getOrderTravelerId(DynamicObject order) {
        return order.containsProperty("applier") ? ErCommonUtils.getPk(order.get("applier")) : null;
    }
    /** The trip expense items (er_tripexpenseitem) a company may use. */
    private static List<DynamicObject> companyTripItems(Long companyId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId == null ? 0L : companyId);
        List<DynamicObject> items = new ArrayList<>();
        for (DynamicObject item : BusinessDataServiceHelper.load("er_tripexpenseitem", null, filter == null ? null : filter.toArray())) {
            items.add(item);
        }
        return items;
    }

    /**
     * The trip expense items of a company that orders are booked to: those naming the order business types they
     * take ("operationtype", e.g. "1,2" flights); an empty array when there are none.
     */
    public static DynamicObject[] getExpenseitemByOrder(Long companyId) {
        return companyTripItems(companyId).stream().filter(item -> StringUtils.isNotBlank(item.getString("operationtype")))
                .toArray(DynamicObject[]::new);
    }

    /** Whether a company has a trip expense item for orders of transfers to and from stations ("tripstation"). */
    public static boolean existStationOrderTripItem(Long companyId) {
        return companyTripItems(companyId).stream().anyMatch(item -> item.getBoolean("tripstation"));
    }

    /** Whether a company has a trip expense item of daily control (control type "ctrltype" "4"). */
    public static boolean existDailyCtrlTripItem(Long companyId) {
        return companyTripItems(companyId).stream().anyMatch(item -> "4".equals(item.getString("ctrltype")));
    }
}
