// Stand-in for the host platform: the extension point that may change a trip detail row's standard days.
package kd.sdk.fi.er.extpoint.tripstd.v2;

import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public interface ITripStdDaysFormula {
    double calculateStdDays(DetailEntryDynamicObjectWrapper detailEntry, double stdDays);
}
