/*
 * Runs the AI trip-confirmation page from the "ai_tripconfirm" run file, sometimes after changing
 * its events or its parent first, and checks the printed output. What the page leaves in the
 * parent's AITRIPRECORDS page cache shows how the confirmed trips are split into new, deleted and
 * updated records.
 */
package kd.fi.er.formplugin.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class AITripConfirmTest {

    @Test
    void confirmedTripsReplaceTheParentsRecordsAndSurviveTheClose() {
        String out = HostRuns.run("ai_tripconfirm");
        // The default run feeds the control its AI trips and prints them, including trip t3.
        assertTrue(out.contains("aitrips=[{\"endDate\":\"2026-03-05\""), out);
        assertTrue(out.contains("\"id\":\"t3\""), out);
        assertTrue(out.contains("closed"), out);
        // The confirmed trips are written into the parent's cache before the page closes: here
        // only t2 is new, and nothing is deleted or updated.
        assertTrue(out.contains("parent pagecache AITRIPRECORDS={\"addNewRecord\":[{\"endDate\":\"2026-03-06\",\"fromCity\":\"Beijing\","
                + "\"id\":\"t2\",\"startDate\":\"2026-03-05\",\"toCity\":\"Tianjin\"}],\"deleteRecord\":[],\"updateRecord\":[]}"), out);
    }

    @Test
    void changedTripsPairUpAndManualOnlyTripsAreDeleted() {
        // Replaces the argument (index 3) of the first event: t1 appears on both sides with
        // different cities, while t9 appears only among the manual trips.
        String out = HostRuns.run("ai_tripconfirm", r -> r.getJSONArray("events").getJSONArray(0).set(3,
                "{\"aiTrips\":[{\"id\":\"t1\",\"toCity\":\"Beijing\"}],"
                + "\"manualTrips\":[{\"id\":\"t1\",\"toCity\":\"Tianjin\"},{\"id\":\"t9\",\"toCity\":\"Xian\"}]}"));
        // Trips with the same id become one updateRecord pair, AI trip first. A manual-only trip
        // goes to deleteRecord.
        assertTrue(out.contains("parent pagecache AITRIPRECORDS={\"addNewRecord\":[],\"deleteRecord\":[{\"id\":\"t9\",\"toCity\":\"Xian\"}],"
                + "\"updateRecord\":[[{\"id\":\"t1\",\"toCity\":\"Beijing\"},{\"id\":\"t1\",\"toCity\":\"Tianjin\"}]]}"), out);
    }

    @Test
    void cancellingDropsTheParentsRecords() {
        // A single cancel event: the page still closes, but nothing reaches the parent's cache.
        String out = HostRuns.run("ai_tripconfirm", r -> r.put("events",
                JSON.parseArray("[[\"custom\",\"aitripconfirm\",\"cancel\",null]]")));
        assertTrue(out.contains("closed"), out);
        assertFalse(out.contains("parent pagecache AITRIPRECORDS"), out);
    }

    @Test
    void withoutRecordsInTheParentTheControlGetsNoData() {
        // With no parent cache and no events, there are no records to hand the control.
        String out = HostRuns.run("ai_tripconfirm", r -> {
            r.getJSONObject("parent").remove("pagecache");
            r.remove("events");
        });
        assertFalse(out.contains("control aitripconfirm data"), out);
    }
}
