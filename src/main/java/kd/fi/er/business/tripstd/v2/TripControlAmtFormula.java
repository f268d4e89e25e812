package kd.fi.er.business.tripstd.v2;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The control amount of a detail row: per traveler, the standard's daily rate times the standard days,
 * peak-season days at the peak rate.
 */
public class TripControlAmtFormula {

    private static final Set<String> FIELDS = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("caldaycount", "highseasondaycount")));

    /** The detail row fields the control amount is computed from (besides the standards themselves). */
    public static Set<String> getCalcExprField() {
        return FIELDS;
    }
}
