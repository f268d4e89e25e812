package kd.fi.er.business.tripstd.service.imp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 * The trip standard look-ups as one bill's action uses them: the service's answers, with the trip area of a
 * city kept for the rest of the action, so that the many rows of a bill going to one city look it up once.
 */
public class ErTripStdServiceProxy implements IErTripStdService {

    private static final String AREA_CACHE = "ErTripStdServiceProxy.tripArea";

    private final IErTripStdService service;

    private final DynamicObject bill;

    public ErTripStdServiceProxy(IErTripStdService service, DynamicObject bill) {
        this.service = service;
        this.bill = bill;
    }

    /** The look-ups to use for the bill. */
    public IErTripStdService getInstance() {
        return this;
    }

    @Override
    public DynamicObject[] getAccmodationStdByUserId(Long userId, Long companyId) {
        return service.getAccmodationStdByUserId(userId, companyId);
    }

    @Override
    public DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType, Long companyId) {
        return service.getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long orgId) {
        ActionLocalCache cache = ActionLocalCache.get();
        Map<String, DynamicObject> areas = (Map<String, DynamicObject>) cache.get(AREA_CACHE);
        if (areas == null) {
            areas = new HashMap<>();
            cache.put(AREA_CACHE, areas);
        }
        String key = (bill == null ? "" : bill.getPkValue()) + "_" + cityId + "_" + orgId;
        if (!areas.containsKey(key)) {
            areas.put(key, service.getTripAreaByCityIdAndCompanyId(cityId, orgId));
        }
        return areas.get(key);
    }
}
