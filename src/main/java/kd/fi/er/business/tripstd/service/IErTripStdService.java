package kd.fi.er.business.tripstd.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Trip standard look-ups for a person in a company.
 */
public interface IErTripStdService {

    /** The accommodation standards (er_trip_standard) that apply to the user in the company. */
    DynamicObject[] getAccmodationStdByUserId(Long userId, Long companyId);

    /** The vehicle standard (er_trip_vehicle_standard) of one vehicle type that applies to the user; null if none. */
    DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType, Long companyId);

    /** The trip area (er_triparea) holding a city, the organization's first; null if none. */
    DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long orgId);
}
