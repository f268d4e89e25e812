/*
 * Tests the custom control that shows one embedded trip form per trip row. Initialising with a
 * count opens that many forms. Adding or inserting a trip opens a form and renumbers the forms
 * after it, and deleting removes a div. count tallies the output lines that begin with a prefix,
 * so tests can count forms opened and trip rows printed.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class TripReimInterTripEntryDiyControlPluginTest {

    private static long count(String out, String prefix) {
        // Splits on newlines and counts the lines that start with the prefix. A prefix that
        // appears in the middle of a line is not counted.
        return Arrays.stream(out.split("\n")).filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    void tripFormsFollowTheTripRows() {
        String out = HostRuns.run("bill_tripdiycontrol");
        assertTrue(out.contains("control customcontrolap data: {tripEntryCount=2,"));
        // The initial count of 2 plus the trip added at index 2 give three opened forms.
        assertEquals(3, count(out, "show form: er_diy_intertripreqbill"));
        assertTrue(out.contains("control customcontrolap data: {tripentryIndex=2,"));
        assertTrue(out.contains("control customcontrolap data: {delDiv=div1,"));
        assertTrue(out.contains("page er_diy_intertripreqbill-3: control tripentry[0] properties: {tripnumlabelap={text=2}"));
        // The trip row carries both startdatemob and startdate with the same value, next to its
        // from and to cities.
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "seq=1", "enddate=2026-12-03", "from=#1(Beijing)", "to=#2(Shanghai)",
                "startdatemob=2026-12-02", "startdate=2026-12-02"));
        assertEquals(2, count(out, "tripentry["));
    }

    @Test
    void unreadableCountOpensNoFormsAndCloseWithoutDivDeletesNothing() {
        // The bad scenario supplies a count that cannot be read, so no form opens and closing
        // without a div id deletes nothing.
        String out = HostRuns.run("bill_tripdiycontrol_bad");
        assertFalse(out.contains("show form"));
        assertFalse(out.contains("delDiv"));
        assertEquals(1, count(out, "tripentry["));
    }

    @Test
    void insertedTripRenumbersTheFormsAfterIt() {
        String out = HostRuns.run("bill_tripdiycontrol", r -> {
            JSONArray events = new JSONArray();
            // initDivs 2 opens forms 1 and 2. Inserting at index 0 moves both down one place, so
            // their labels read 2 and 3.
            events.add(JSONArray.parseArray("[\"custom\", \"customcontrolap\", \"initDivs\", \"2\"]"));
            events.add(JSONArray.parseArray("[\"custom\", \"customcontrolap\", \"insertTripentry\", \"{\\\"divId\\\": \\\"div7\\\", \\\"tripentryIndex\\\": 0}\"]"));
            r.put("events", events);
        });
        assertTrue(out.contains("page er_diy_intertripreqbill-1: control tripentry[0] properties: {tripnumlabelap={text=2}}"));
        assertTrue(out.contains("page er_diy_intertripreqbill-2: control tripentry[0] properties: {tripnumlabelap={text=3}}"));
    }
}
