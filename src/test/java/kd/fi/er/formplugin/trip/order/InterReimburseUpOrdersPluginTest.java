/*
 * Drives the order-picking dialog of "trip_pick_interorders", which lists orders that carry a
 * currency and hands the picked one back on confirm. Each test edits the scenario's params or
 * events: request ids, carried order numbers or view mode. It then checks the grid rows and the
 * "returned:" and "closed" lines of the transcript.
 */
package kd.fi.er.formplugin.trip.order;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class InterReimburseUpOrdersPluginTest {

    @Test
    void ordersOfTheChosenTypesWithACurrencyAreListedAndThePickedOneReturned() {
        String out = HostRuns.run("trip_pick_interorders");
        assertTrue(out.contains("entryentity[0] id=11, seq=1, totalamount=680, travelname=Han Mei, endtime=2026-03-07 00:00:00"), out);
        assertTrue(out.contains("begintime=2026-03-05 08:00:00"), out);
        // the train order has no currency
        assertFalse(out.contains("T-3001") || out.contains("er_trainbill") || out.contains("entryentity[2]"), out);
        // The returned map is cut from the "returned: " marker up to the "\nclosed" line, so the
        // type checks see only what the dialog hands back. If the start marker is absent, indexOf
        // gives -1 and substring throws.
        String returned = out.substring(out.indexOf("returned: "), out.indexOf("\nclosed"));
        assertTrue(returned.contains("type=er_planebill") && !returned.contains("er_hotelbill"), out);
    }

    @Test
    void confirmingWithoutAPickReturnsNothingButCloses() {
        // Dropping the first event removes the pick and keeps the confirm, so the dialog closes
        // with nothing returned.
        String out = HostRuns.run("trip_pick_interorders", r -> r.getJSONArray("events").remove(0));
        assertFalse(out.contains("returned"), out);
        assertTrue(out.contains("closed"), out);
    }

    @Test
    void withoutRequestsOrCarriedOrdersTheAppliersOwnOrdersAreListed() {
        String out = HostRuns.run("trip_pick_interorders", r -> {
            // With neither reqbillIds nor existOrderNums, the list falls back to the applier's own
            // orders, and Han Mei's hotel order H-2001 is not among them.
            r.getJSONObject("params").remove("reqbillIds");
            r.getJSONObject("params").remove("existOrderNums");
            r.remove("events");
        });
        assertTrue(out.contains("begintime=2026-03-05 08:00:00"), out);
        assertFalse(out.contains("H-2001") || out.contains("Han Mei"), out);
    }

    @Test
    void viewModeListsTheRequestsOrdersAndTheOrdersOnTheBill() {
        String out = HostRuns.run("trip_pick_interorders", r -> {
            // View mode replaces every param with request SQ-001 and one carried train order. The
            // train order then appears although the default run leaves it out, and the confirm bar
            // is hidden.
            r.put("params", new JSONObject().fluentPut("opttype", "view").fluentPut("billnos", JSONArray.parseArray("[\"SQ-001\"]"))
                    .fluentPut("entityId", "er_tripreimbursebill")
                    .fluentPut("existOrderNums", JSONObject.parseObject("{\"er_trainbill\": [\"T-3001\"]}")));
            r.remove("events");
        });
        assertTrue(out.contains("type=er_trainbill") && out.contains("type=er_hotelbill"), out);
        assertTrue(out.contains("control bar_confirm: {visible=false}"), out);
    }
}
