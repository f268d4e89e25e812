/*
 * Runs amount_tripstdfirst, whose default data holds trip rows in tripentry and standard rows with
 * caldaycount, controlamt, highseasondaycount and isover, and whose events end with a submit. The
 * transcript shows standard days computed from the trip dates and control amounts set from the
 * matching trip standards. It also shows a sum check that cancels the submit when a traveler's
 * total exceeds the standard, unless the over-standard reason is filled in or tip control is set.
 * Other tests change system parameters, config, holidays and the trip's area to reach each branch.
 */
package kd.fi.er.formplugin.amount.trip.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

/** The mobile first page of a trip reimbursement: standard days, control amounts, over-standard rows on submit. */
class TripStandFirstPageMobTest {

    @Test
    void hotelAndSubsidyRowsGetDaysStandardsAndTheSumCheckStopsSubmit() {
        String out = HostRuns.run("amount_tripstdfirst");
        assertTrue(out.contains("changed caldaycount[0]: 0 -> 5"), out);
        // 2500 matches 5 days at the 500.00 standard in the description; the 2 peak days set in
        // the same step lift it to 3100, an extra 300 per peak day.
        assertTrue(out.contains("changed controlamt[0]: 2500 -> 3100\nchanged highseasondaycount[0]: 0 -> 2"), out);
        // The subsidy row gets 800 over 4 days, which is 200 a day.
        assertTrue(out.contains("changed controlamt[1]: 0 -> 800\nchanged caldaycount[1]: 0 -> 4"), out);
        // The total of 3500 exceeds 3100, so row 0 is marked over and the submit is cancelled.
        assertTrue(out.contains("changed isover[0]: 0 -> 1\nerror: Li Lei的费用合计3500超出标准3100，请填写超标说明。\noperation submit cancelled"), out);
        assertTrue(out.contains("tripday=5") && out.contains("accstandjson={\"1\":1}") && out.contains("accstandjson={\"1\":4,\"2\":4}"), out);
        assertTrue(out.contains("tripstanddesc=Li Lei: Hotel tier-1 managers 500.00 CNY"), out);
    }

    @Test
    void anOverStandardRowWithItsReasonIsSubmitted() {
        // Inserting an overdesc for row 0 at event index 4, before the submit, lets the submit
        // pass.
        String out = HostRuns.run("amount_tripstdfirst", r -> r.getJSONArray("events").add(4,
                JSONArray.parseArray("[\"setValue\", \"overdesc\", \"Conference hotel\", 0, 0]")));
        assertTrue(out.contains("operation submit done"), out);
        assertFalse(out.contains("error:"), out);
    }

    @Test
    void underTipControlSubmitSkipsTheSumCheck() {
        // With tripstdcontrol set to 1, the row is still marked over, but the submit goes through.
        String out = HostRuns.run("amount_tripstdfirst", r -> r.getJSONObject("sysparams").put("er.10.tripstdcontrol", "1"));
        assertTrue(out.contains("changed isover[0]: 0 -> 1") && out.contains("operation submit done"), out);
    }

    @Test
    void withoutTripStandardsNoStandardIsLookedFor() {
        // Without the trip standard switch no standard is looked up, yet the trip days are still
        // computed.
        String out = HostRuns.run("amount_tripstdfirst", r -> r.getJSONObject("sysparams").remove("er.10.enabletripstandard"));
        assertFalse(out.contains("accstandjson") || out.contains("changed controlamt") || out.contains("isopentripstd=true"), out);
        assertTrue(out.contains("tripday=5"), out);
    }

    @Test
    void aStandardForTheTripsAreaWinsOverOneForAnyArea() {
        // With the row's area removed, only the any-area standard 2 applies, giving 1500 for 5
        // days.
        String out = HostRuns.run("amount_tripstdfirst", r -> r.getJSONObject("data").getJSONArray("tripentry")
                .getJSONObject(0).remove("tripentryarea"));
        assertTrue(out.contains("accstandjson={\"1\":2}") && out.contains("changed controlamt[0]: 0 -> 1500"), out);
    }

    @Test
    void holidaysAreTakenOffSubsidyDaysWhenConfigured() {
        String out = HostRuns.run("amount_tripstdfirst", r -> {
            // Subsidholidaystrategy 2, together with holidays for company 10, cuts the subsidy row
            // to 2 days and 400, still 200 a day.
            r.put("config", JSONObject.parseObject("{\"subsidholidaystrategy\": \"2\"}"));
            r.getJSONObject("db").put("er_holiday", JSONArray.parseArray(
                    "[{\"id\": 1, \"company\": 10, \"date\": \"2026-10-01\"}, {\"id\": 2, \"company\": 10, \"date\": \"2026-10-02\"},"
                    + " {\"id\": 3, \"company\": 10, \"date\": \"2026-10-03\"}]"));
        });
        assertTrue(out.contains("changed controlamt[1]: 0 -> 400\nchanged caldaycount[1]: 0 -> 2"), out);
    }

    @Test
    void standardDaysMayNotExceedTheTripsUnlessTheCompanyAllowsIt() {
        // Typing 6 standard days on a 5-day trip is reset to 5, and the amount stays 3100.
        String refused = HostRuns.run("amount_tripstdfirst", r -> r.put("events", JSONArray.parseArray(
                "[[\"setValue\", \"startdate\", \"2026-09-29\", 0], [\"setValue\", \"enddate\", \"2026-10-03\", 0],"
                + " [\"setValue\", \"caldaycount\", 6, 0, 0]]")));
        assertTrue(refused.contains("changed caldaycount[0]: 6 -> 5") && refused.contains("controlamt=3100, "), refused);
        String allowed = HostRuns.run("amount_tripstdfirst", r -> {
            // With caldaycountchange true the 6 days stand, and one more 500 day raises the amount
            // from 3100 to 3600.
            r.getJSONObject("sysparams").put("er.10.caldaycountchange", true);
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"startdate\", \"2026-09-29\", 0],"
                    + " [\"setValue\", \"enddate\", \"2026-10-03\", 0], [\"setValue\", \"caldaycount\", 6, 0, 0]]"));
        });
        assertTrue(allowed.contains("changed controlamt[0]: 3100 -> 3600\nchanged caldaycount[0]: 5 -> 6"), allowed);
    }

    @Test
    void peakDaysMayNotExceedStandardDays() {
        // 7 peak days exceed the 5 standard days, so a tip is shown and the stored value stays 2.
        String out = HostRuns.run("amount_tripstdfirst", r -> r.put("events", JSONArray.parseArray(
                "[[\"setValue\", \"startdate\", \"2026-09-29\", 0], [\"setValue\", \"enddate\", \"2026-10-03\", 0],"
                + " [\"setValue\", \"highseasondaycount\", 7, 0, 0]]")));
        assertTrue(out.contains("tip: 旺季天数不允许大于标准天数。"), out);
        assertTrue(out.contains("highseasondaycount=2"), out);
    }

}
