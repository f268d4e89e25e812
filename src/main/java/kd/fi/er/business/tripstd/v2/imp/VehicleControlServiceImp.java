package kd.fi.er.business.tripstd.v2.imp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * Transport standards (er_trip_vehicle_standard): the seat grades ("seats") a traveler may take. A row
 * holds its travelers' standards ("vehstands") and their seat grades ("stdseatgrade"); it goes over the
 * standard when a seat grade taken ("mulseatgrade") is not among them.
 */
public class VehicleControlServiceImp extends AbstractTripStandControlService {

    @Override
    protected String getStandardEntity() {
        return "er_trip_vehicle_standard";
    }

    /** Seat grades have no amount to control. */
    @Override
    public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry) {
        return BigDecimal.ZERO;
    }

    @Override
    public boolean calcOutStdCtrl(DetailEntryDynamicObjectWrapper entry) {
        Object stands = entry.getValueSafe("vehstands");
        return !(stands instanceof DynamicObjectCollection) || ((DynamicObjectCollection) stands).isEmpty();
    }

    @Override
    public boolean calcOverStd(DetailEntryDynamicObjectWrapper entry) {
        Set<Object> allowed = ids(entry.getValueSafe("stdseatgrade"));
        for (Object taken : ids(entry.getValueSafe("mulseatgrade"))) {
            if (!allowed.contains(taken)) {
                return true;
            }
        }
        return false;
    }

    /** Seat grades have no amount to keep a distance to. */
    @Override
    public BigDecimal getBalanceControlDistance(DetailEntryDynamicObjectWrapper entry, String billType, Date tripEndDate) {
        return null;
    }

    @Override
    protected String describe(DynamicObject standard) {
        StringBuilder seats = new StringBuilder();
        for (DynamicObject seat : standard.getDynamicObjectCollection("seats")) {
            DynamicObject grade = seat.getDynamicObject("fbasedataid");
            seats.append(seats.length() == 0 ? "" : ", ").append(grade == null ? "" : grade.getString("name"));
        }
        return standard.getString("name") + " (" + seats + ")";
    }

    private static Set<Object> ids(Object rows) {
        Set<Object> ids = new HashSet<>();
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                ids.add(row.get("fbasedataid_id"));
            }
        }
        return ids;
    }
}
