package kd.fi.er.formplugin.web.tripstandard.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Seat grades of trip detail rows.
 */
public class TripVehicleStandardUtils {

    /**
     * A detail row's seat grades taken ("mulseatgrade") belong to its expense item's vehicle type: when the
     * item changes to one of another vehicle type (or none), they are cleared.
     */
    public static void refreshSeatGradeByTripExpItemChange(IDataModel model, Object oldItem, Object newItem,
                                                           int parentIndex, int rowIndex) {
        if (model.getProperty("mulseatgrade") == null) {
            return;
        }
        Object oldType = vehicleType(oldItem);
        Object newType = vehicleType(newItem);
        if (oldType == null ? newType != null : !oldType.equals(newType)) {
            model.setValue("mulseatgrade", null, rowIndex, parentIndex);
        }
    }

    private static Object vehicleType(Object item) {
        if (!(item instanceof DynamicObject) || !((DynamicObject) item).containsProperty("vehicletype")) {
            return null;
        }
        Object type = ((DynamicObject) item).get("vehicletype");
        if (type instanceof DynamicObject) {
            return ((DynamicObject) type).getPkValue();
        }
        return type == null || "".equals(type) ? null : type;
    }
}
