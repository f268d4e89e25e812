/*
 * Covers the one-trip page in amount_tripstdtrip and amount_tripstdtrip_rates, which set control
 * amounts from standards and convert the row amount by a rate taken from bd_exrate_tree. Also
 * covers the detail cards in amount_tripstddetail. There, hotel rows are held to amounts, train
 * rows are held to seat grades picked in mulseatgrade, and the over-reason and control-amount
 * columns show or hide by company setting. Tests remove the rate table, the trip standard switch,
 * the user's level or all standards but one to reach each branch.
 */
package kd.fi.er.formplugin.amount.trip.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

/** The mobile one-trip page and detail-card page of a trip reimbursement. */
class TripStandTripAndDetailPageMobTest {

    @Test
    void tripPageRefreshesStandardsOnBindAndOnANewDestination() {
        String out = HostRuns.run("amount_tripstdtrip");
        // Binding sets 3100; the later destination change lowers it to 1500.
        assertTrue(out.contains("changed controlamt[0]: 0 -> 3100"), out);
        // An entryamount of 3550 is 500 × 7.1, written together with the rate.
        assertTrue(out.contains("changed entryamount[0]: 0 -> 3550\nchanged exchangerate[0]: 0 -> 7.1"), out);
        assertTrue(out.contains("changed controlamt[0]: 3100 -> 1500"), out);
        assertTrue(out.contains("tripstanddesc=Li Lei: Hotel managers 300.00 CNY") && out.contains("to=#101(Shanghai)"), out);
        // The area field itself is never written to the row.
        assertFalse(out.contains("tripentryarea="), out);
    }

    @Test
    void tripPageWithoutARateKeepsTheRowsAmount() {
        // Without rate data, neither a rate nor a converted amount is written.
        String out = HostRuns.run("amount_tripstdtrip", r -> r.getJSONObject("db").remove("bd_exrate_tree"));
        assertFalse(out.contains("changed exchangerate") || out.contains(", entryamount="), out);
    }

    @Test
    void tripPageTakesTheLatestRateInForceOnTheBillDate() {
        String out = HostRuns.run("amount_tripstdtrip_rates");
        // The latest rate in force, 0.3, turns 420 into 126.
        assertTrue(out.contains("changed entryamount[0]: 0 -> 126\nchanged exchangerate[0]: 0 -> 0.3\n"), out);
    }

    @Test
    void tripPageIgnoresStandardsWhenTheCompanyHasNone() {
        // Without the standards switch there is no control amount, but the rate still applies.
        String out = HostRuns.run("amount_tripstdtrip", r -> r.getJSONObject("sysparams").remove("er.10.enabletripstandard"));
        assertFalse(out.contains("changed controlamt") || out.contains("accstandjson"), out);
        assertTrue(out.contains("changed exchangerate[0]: 0 -> 7.1"), out);
    }

    @Test
    void detailPageHoldsHotelsToAmountsAndTrainsToSeatGrades() {
        String out = HostRuns.run("amount_tripstddetail");
        assertTrue(out.contains("changed controlamt[0]: 0 -> 3100") && out.contains("changed controlamt[1]: 0 -> 800"), out);
        // Row 0 (hotel) is over its amount; grades #60 and #61 are picked for row 2, and #61 puts
        // that train row over the standard grade #60.
        assertTrue(out.contains("changed isover[0]: 0 -> 1\nf7 mulseatgrade: #60 #61\nchanged isover[2]: 0 -> 1"), out);
        assertTrue(out.contains("stdseatgrade[0] fbasedataid=#60(Second class)") && out.contains("tripstanddesc=Li Lei: Train for all (Second class)"), out);
        assertTrue(out.contains("control entryentity[-1].overdesc: {visible=true}"), out);
        assertTrue(out.contains("control entryentity[-1].curcontrolamt: {visible=false}"), out);
    }

    @Test
    void detailPageSeatWithinTheStandardIsNotOver() {
        // Replacing the picked grades with #60 alone keeps row 2 within the standard.
        String out = HostRuns.run("amount_tripstddetail", r -> r.getJSONArray("events").getJSONArray(2).set(2, JSONArray.parseArray("[60]")));
        assertFalse(out.contains("changed isover[2]: 0 -> 1"), out);
    }

    @Test
    void detailPageHidesTheReasonUnlessTheCompanyAsksForIt() {
        // Setting tripstdcontrol to 1 hides the overdesc column.
        String out = HostRuns.run("amount_tripstddetail", r -> r.getJSONObject("sysparams").put("er.10.tripstdcontrol", "1"));
        assertTrue(out.contains("control entryentity[-1].overdesc: {visible=false}"), out);
    }

    @Test
    void detailPageTravelerWithoutStandardIsOutsideControl() {
        String out = HostRuns.run("amount_tripstddetail", r -> {
            JSONObject db = r.getJSONObject("db");
            db.remove("er_userreimlevel");
            // With no level and only standard 4 left, the traveler maps to 0 in accstandjson and
            // is flagged outside control, so row 0 is not marked over.
            db.getJSONArray("er_trip_standard").removeIf(s -> ((JSONObject) s).getIntValue("id") != 4);
        });
        assertTrue(out.contains("accstandjson={\"1\":0}") && out.contains("useroutstdctrl=true"), out);
        assertFalse(out.contains("changed isover[0]: 0 -> 1"), out);
    }
}
