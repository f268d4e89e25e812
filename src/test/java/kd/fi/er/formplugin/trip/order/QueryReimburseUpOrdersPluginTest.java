/*
 * Drives the "trip_pick_orders" dialog, which lists the unreimbursed, priced orders of the applier
 * and the linked request, newest order date first, and returns the picked ones on confirm. The
 * operationTypes param narrows the list, and so do onlychoosetriporder with reqbillIds and
 * opttype=view. View mode lists the request's orders and hides the close bar. Each test reads the
 * grid rows and the returned section of the transcript.
 */
package kd.fi.er.formplugin.trip.order;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class QueryReimburseUpOrdersPluginTest {

    @Test
    void unreimbursedOrdersOfTheApplierAndTheRequestAreListedNewestFirstAndPickedOnesReturned() {
        String out = HostRuns.run("trip_pick_orders");
        // The order dates 2026-03-03, 03-02 and 03-01 put train, hotel and plane in that order,
        // and seq follows the sorted position.
        assertTrue(out.contains("entryentity[0] id=21, seq=1, ticketprice=553, orderdate=2026-03-03, type=er_trainbill"), out);
        assertTrue(out.contains("entryentity[1] id=11, seq=2, ticketprice=680, orderdate=2026-03-02, type=er_hotelbill"), out);
        assertTrue(out.contains("orderstatus=er_planebill_S, orderdate=2026-03-01, type=er_planebill"), out);
        // already on the bill, reimbursed, someone else's, or not priced yet
        for (String left : new String[]{"P-1002", "P-1003", "P-1004", "P-1005", "entryentity[3]"}) {
            // The order key leads the failure message, so a failing run names the order that
            // slipped into the list.
            assertFalse(out.contains(left), left + "\n" + out);
        }
        // The returned section must hold T-3001 and P-1001 but not H-2001, so only part of the
        // listed rows goes back.
        String returned = out.substring(out.indexOf("returned: "), out.indexOf("\nclosed"));
        assertTrue(returned.contains("ordernum=T-3001") && returned.contains("ordernum=P-1001")
                && !returned.contains("H-2001"), out);
    }

    @Test
    void operationTypesAndTheRequestOnlyRuleNarrowTheChoice() {
        String typed = HostRuns.run("trip_pick_orders", r -> {
            // Operation type "1" keeps only plane order P-1001, so no second grid row exists.
            r.getJSONObject("params").put("operationTypes", JSONArray.parseArray("[\"1\"]"));
            r.remove("events");
        });
        assertTrue(typed.contains("ordernum=P-1001") && !typed.contains("entryentity[1]"), typed);
        String noRequest = HostRuns.run("trip_pick_orders", r -> {
            // Demanding request orders while passing an empty reqbillIds list leaves the grid
            // without any row.
            r.getJSONObject("params").put("onlychoosetriporder", "1");
            r.getJSONObject("params").put("reqbillIds", new JSONArray());
            r.remove("events");
        });
        assertFalse(noRequest.contains("entryentity[0]"), noRequest);
    }

    @Test
    void withoutRequestsOrCarriedOrdersTheAppliersOwnOrdersAreListed() {
        String out = HostRuns.run("trip_pick_orders", r -> {
            r.getJSONObject("params").remove("reqbillIds");
            r.getJSONObject("params").remove("existOrderNums");
            r.remove("events");
        });
        assertTrue(out.contains("ordernum=P-1001") && out.contains("ordernum=P-1002") && out.contains("T-3001"), out);
        assertFalse(out.contains("H-2001"), out);
    }

    @Test
    void viewModeShowsTheRequestsOrdersAndNothingCanBePicked() {
        String out = HostRuns.run("trip_pick_orders", r -> {
            // The view run keeps only request SQ-001 and clicks confirm. The single hotel row is
            // listed and nothing is returned.
            r.put("params", new JSONObject().fluentPut("opttype", "view").fluentPut("billnos", JSONArray.parseArray("[\"SQ-001\"]")));
            r.put("events", JSONArray.parseArray("[[\"click\", \"bar_confirm\"]]"));
        });
        assertTrue(out.contains("entryentity[0] id=11, seq=1, ticketprice=680, orderdate=2026-03-02, type=er_hotelbill"), out);
        assertFalse(out.contains("entryentity[1]") || out.contains("returned"), out);
        assertTrue(out.contains("control bar_close: {visible=false}"), out);
    }
}
