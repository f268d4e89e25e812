package kd.fi.er.business.tripstd.v2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.fi.er.business.tripstd.v2.imp.AmountModeControlServiceImp;
import kd.fi.er.business.tripstd.v2.imp.VehicleControlServiceImp;

/**
 * The standard control of a trip expense item by its attribute ("attribute"): accommodation ("5") and subsidy
 * ("1") items are held to amounts per day, transport ("2", "4", "7") items to seat grades.
 */
public class TripStandControlServiceFactory {

    /** Accommodation attributes: amounts per night, with peak-season days. */
    public static final Set<String> accModitionAttibute = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("5")));
    /** Subsidy attributes: amounts per subsidy day. */
    public static final Set<String> subsidyAttibute = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("1")));
    /** Transport attributes: seat grades. */
    public static final Set<String> vehicleAttibute = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("2", "4", "7")));

    private static final ITripStandControlService AMOUNT = new AmountModeControlServiceImp();
    private static final ITripStandControlService VEHICLE = new VehicleControlServiceImp();

    /** The control of items with the attribute; null for items no standard controls. */
    public static ITripStandControlService getInstance(String attribute) {
        if (accModitionAttibute.contains(attribute) || subsidyAttibute.contains(attribute)) {
            return AMOUNT;
        }
        if (vehicleAttibute.contains(attribute)) {
            return VEHICLE;
        }
        return null;
    }
}
