package kd.fi.er.business.tripstd.context.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 * Which standards include which travelers: for each traveler and each company of the traveler's
 * departments, the hotel and subsidy standards (er_trip_standard) and the vehicle standards
 * (er_trip_vehicle_standard) that the reimbursement level the traveler holds there gives (see
 * ErTripStdServiceImp), found once for a whole pass over a bill.
 */
public class IncludeEmployeeObj {

    /** Where the companies of each user's departments are left for this action (see the trip standard plugin). */
    public static final String USER_COMPANYS = "kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_COMPANYS";

    private final Map<Long, Map<Long, List<DynamicObject>>> accStds = new HashMap<>();

    private final Map<Long, Map<Long, List<DynamicObject>>> vehicleStds = new HashMap<>();

    public void initialAccIncludeEmployeeObj(Set<Long> userIds) {
        ErTripStdServiceImp service = new ErTripStdServiceImp();
        accStds.clear();
        for (Long userId : userIds) {
            Map<Long, List<DynamicObject>> byCompany = new HashMap<>();
            for (Long companyId : companiesOf(userId)) {
                byCompany.put(companyId, new ArrayList<>(Arrays.asList(service.getAccmodationStdByUserId(userId, companyId))));
            }
            accStds.put(userId, byCompany);
        }
    }

    public void initialVehicleIncludeEmployeeObj(Set<Long> userIds) {
        ErTripStdServiceImp service = new ErTripStdServiceImp();
        vehicleStds.clear();
        for (Long userId : userIds) {
            Map<Long, List<DynamicObject>> byCompany = new HashMap<>();
            for (Long companyId : companiesOf(userId)) {
                byCompany.put(companyId, service.getVehicleStdsByUserId(userId, companyId));
            }
            vehicleStds.put(userId, byCompany);
        }
    }

    /** The user's hotel and subsidy standards in the company; null when they were not looked up here. */
    public List<DynamicObject> getAccStds(Long userId, Long companyId) {
        Map<Long, List<DynamicObject>> byCompany = accStds.get(userId);
        return byCompany == null ? null : byCompany.get(companyId);
    }

    /** The user's vehicle standards in the company; null when they were not looked up here. */
    public List<DynamicObject> getVehicleStds(Long userId, Long companyId) {
        Map<Long, List<DynamicObject>> byCompany = vehicleStds.get(userId);
        return byCompany == null ? null : byCompany.get(companyId);
    }

    /** The companies of the user's departments as this action found them, else the company of the user's main department. */
    @SuppressWarnings("unchecked")
    private static Set<Long> companiesOf(Long userId) {
        Set<Long> companies = new LinkedHashSet<>();
        Object userCompanys = ActionLocalCache.get().get(USER_COMPANYS);
        if (userCompanys instanceof Map && ((Map<Long, Set<Long>>) userCompanys).get(userId) != null) {
            companies.addAll(((Map<Long, Set<Long>>) userCompanys).get(userId));
        } else {
            companies.add(CommonServiceHelper.getCompanyIdByUserId(userId));
        }
        companies.remove(null);
        companies.remove(0L);
        return companies;
    }
}
