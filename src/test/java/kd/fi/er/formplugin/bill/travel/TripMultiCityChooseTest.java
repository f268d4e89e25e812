/*
 * Runs the multi-city picker page through HostRuns scenarios and searches the printed output for
 * the rows shown, what goes back to the opener, and any refusal. Each test runs a named scenario.
 * Where a case needs different input, the test replaces the scenario's events with one custom
 * event on the ertripmulticity control, built by confirm or written inline.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class TripMultiCityChooseTest {

    /**
     * Replaces any events the scenario already had with one custom event on ertripmulticity whose
     * event name is confrim and whose argument is the rows array passed as a JSON string.
     */
    private static void confirm(com.alibaba.fastjson.JSONObject run, String rows) {
        JSONArray events = new JSONArray();
        JSONArray event = new JSONArray();
        event.add("custom");
        event.add("ertripmulticity");
        event.add("confrim");
        event.add(rows);
        events.add(event);
        run.put("events", events);
    }

    @Test
    void locatedCityPickedCityAndDateAreReturnedInOrder() {
        String out = HostRuns.run("bill_multicity");
        assertTrue(out.contains("client action: getLocation"));
        assertTrue(out.contains("row={cityName=Shanghai, date=2026-12-20, cityId=2}"));
        assertTrue(out.contains("row={cityName=Singapore, date=, cityId=3}"));
        assertTrue(out.contains("row={cityName=null, date=2026-12-22, cityId=null}"));
        assertTrue(out.contains("control date: {minDate=2026-12-20}"));
        // The (?s) flag lets the dots span lines. The pattern requires the returned list to hold
        // the two rows that have a city, ids 2 then 3, with the row lacking a city left out, and
        // the closed line to follow at once.
        assertTrue(out.matches("(?s).*returned: \\[\\{date=[^}]*, city=2\\}, \\{date=[^}]*, city=3\\}\\]\nclosed.*"));
    }

    @Test
    void rowWithoutDateIsNamedAndThePageStays() {
        String out = HostRuns.run("bill_multicity_missing");
        assertTrue(out.contains("message: 请按要求填写日期。"));
        assertFalse(out.contains("returned"));
        assertFalse(out.contains("client action"));
    }

    @Test
    void datesGoingBackwardsAreRefused() {
        String out = HostRuns.run("bill_multicity_missing",
                r -> confirm(r, "[{\"id\": \"1\", \"date\": \"2026-12-20\"}, {\"id\": \"2\", \"date\": \"2026-12-18\"}]"));
        assertTrue(out.contains("message: “出发时间”和“离开时间”应按顺序填写。"));
        assertFalse(out.contains("returned"));
    }

    @Test
    void oneLegIsNotAMultiCityTrip() {
        // A single row draws no message, no return and no close, so the confirm has no visible
        // effect.
        String out = HostRuns.run("bill_multicity_missing", r -> confirm(r, "[{\"id\": \"1\", \"date\": \"2026-12-20\"}]"));
        assertFalse(out.contains("message"));
        assertFalse(out.contains("returned"));
        assertFalse(out.contains("closed"));
    }

    @Test
    void firstRowDateIsNotBoundedByAnEarlierRow() {
        String out = HostRuns.run("bill_multicity", r -> {
            JSONArray events = new JSONArray();
            // currentIndex 0 points at the first row, so the date picker opens with no earlier
            // date to set as minDate.
            events.add(JSONArray.parseArray("[\"custom\", \"ertripmulticity\", \"chooseDate\", \"{\\\"currentIndex\\\": 0, \\\"rows\\\": [{\\\"date\\\": \\\"2026-12-20\\\"}]}\"]"));
            r.put("events", events);
        });
        assertTrue(out.contains("picker date opened"));
        assertFalse(out.contains("minDate"));
    }
}
