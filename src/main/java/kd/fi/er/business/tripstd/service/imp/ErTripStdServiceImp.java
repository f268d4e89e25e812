package kd.fi.er.business.tripstd.service.imp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Trip standard look-ups: the standards apply to a person by the reimbursement level the person
 * holds in a company.
 */
public class ErTripStdServiceImp implements kd.fi.er.business.tripstd.service.IErTripStdService {

    /** Where a person's reimbursement level in a company is kept, one row per change of level. */
    public static final String USER_REIM_LEVEL = "er_userreimlevel";

    /**
     * The reimbursement level (er_reimburselevel) the user holds in the company on the date (today
     * when null): of the enabled rows for the user and company taking effect by then, the latest;
     * null when the user holds none there.
     */
    public DynamicObject queryReimburseLevel(Long userId, Long companyId, Date date) {
        if (userId == null || companyId == null) {
            return null;
        }
        QFilter filter = new QFilter("user", "=", userId).and("company", "=", companyId).and("enable", "=", "1")
                .and(new QFilter("effectdate", "<=", date == null ? new Date() : date).or("effectdate", "is null", null));
        DynamicObjectCollection rows = QueryServiceHelper.query(USER_REIM_LEVEL, "reimburselevel, effectdate",
                filter.toArray(), "effectdate desc");
        for (DynamicObject row : rows) {
            Object levelId = row.get("reimburselevel");
            if (levelId != null) {
                return BusinessDataServiceHelper.loadSingle(levelId, "er_reimburselevel");
            }
        }
        return null;
    }

    /**
     * The enabled standards of an entity that the company may use (its own, see BaseDataServiceHelper) and that
     * list the user's reimbursement level in the company among their levels ("reimburselevel_bill"), by number.
     * None when the user holds no level there.
     */
    private java.util.List<DynamicObject> queryStdsForUser(String entity, Long userId, Long companyId, QFilter filter) {
        java.util.List<DynamicObject> stds = new java.util.ArrayList<>();
        DynamicObject level = queryReimburseLevel(userId, companyId, null);
        if (level == null) {
            return stds;
        }
        QFilter enable = new QFilter("enable", "=", "1");
        for (DynamicObject std : kd.bos.servicehelper.basedata.BaseDataServiceHelper.queryBaseDataFromCache(entity,
                companyId, filter == null ? enable : enable.and(filter), "id, number, reimburselevel_bill").values()) {
            for (DynamicObject row : std.getDynamicObjectCollection("reimburselevel_bill")) {
                if (java.util.Objects.equals(row.get("fbasedataid_id"), level.getPkValue())) {
                    stds.add(std);
                    break;
                }
            }
        }
        stds.sort(java.util.Comparator.comparing(std -> String.valueOf(std.getString("number"))));
        return stds;
    }

    @Override
    public DynamicObject[] getAccmodationStdByUserId(Long userId, Long companyId) {
        return queryStdsForUser("er_trip_standard", userId, companyId, null).toArray(new DynamicObject[0]);
    }

    /** The first, by number, of the user's vehicle standards for the vehicle type ("air", "train", "ship"). */
    @Override
    public DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType, Long companyId) {
        java.util.List<DynamicObject> stds = queryStdsForUser("er_trip_vehicle_standard", userId, companyId,
                new QFilter("vehicletype", "=", vehicleType));
        return stds.isEmpty() ? null : stds.get(0);
    }

    /** All the user's vehicle standards (er_trip_vehicle_standard) in the company, by number. */
    public java.util.List<DynamicObject> getVehicleStdsByUserId(Long userId, Long companyId) {
        return queryStdsForUser("er_trip_vehicle_standard", userId, companyId, null);
    }

    /**
     * The trip area (er_triparea) whose cities (its rows' "city") hold the city: one created by the organization
     * ("createorg") first, else the first other one; null when none does.
     */
    @Override
    public DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long orgId) {
        if (cityId == null || cityId == 0L) {
            return null;
        }
        DynamicObject other = null;
        for (DynamicObject area : kd.bos.servicehelper.BusinessDataServiceHelper.load("er_triparea", "id,number,name,createorg,entryentity.city",
                new kd.bos.orm.query.QFilter("entryentity.city", "=", cityId).toArray())) {
            Long areaOrg = kd.fi.er.business.utils.ErCommonUtils.getPk(area.get("createorg"));
            if (areaOrg != null && areaOrg.equals(orgId)) {
                return area;
            }
            if (other == null) {
                other = area;
            }
        }
        return other;
    }
}
