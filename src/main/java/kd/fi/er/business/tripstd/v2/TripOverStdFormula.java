package kd.fi.er.business.tripstd.v2;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A detail row goes over its standard when its applied amount in the standard's currency
 * ("entryappamountstd") is more than its control amount ("controlamt").
 */
public class TripOverStdFormula {

    private static final Set<String> FIELDS = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("entryappamountstd", "controlamt")));

    /** The detail row fields whose change may change whether the row is over its standard. */
    public static Set<String> getCalcExprField() {
        return FIELDS;
    }
}
