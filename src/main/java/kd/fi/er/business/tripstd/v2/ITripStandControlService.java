package kd.fi.er.business.tripstd.v2;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * Trip standard control of a trip bill's detail row (an expense of a trip, for its travelers).
 */
public interface ITripStandControlService {

    /** Per traveler (user id) the standard that applies to the row; null for a traveler without one. */
    Map<Long, DynamicObject> matchingTripStands(DetailEntryDynamicObjectWrapper entry);

    /** The amount the standards allow for the row, in the standards' currency. */
    BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry);

    /** Whether the row is outside standard control: no traveler of it has a standard. */
    boolean calcOutStdCtrl(DetailEntryDynamicObjectWrapper entry);

    /** Whether the row goes over its standards. */
    boolean calcOverStd(DetailEntryDynamicObjectWrapper entry);

    /** How far the row's amount stays below what its standards allow (negative when over) once its trip ended. */
    BigDecimal getBalanceControlDistance(DetailEntryDynamicObjectWrapper entry, String billType, Date tripEndDate);

    /** The standards as a person reads them, and as ids ("user:standard,..."). */
    String[] getTripStandDesc(Map<Long, DynamicObject> tripStandMap);
}
