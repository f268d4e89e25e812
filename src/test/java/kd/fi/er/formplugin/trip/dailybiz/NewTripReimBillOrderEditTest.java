/*
 * Checks, through the stored reimbursement scenarios, how deleting a detail or a whole trip row
 * removes the linked orders. It also checks which linked order and request forms open, and how the
 * monthly-settled amount follows from the details that remain.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class NewTripReimBillOrderEditTest {

    @Test
    void deletedDetailDropsItsOrdersAndLinksOpenOrderAndRequest() {
        String out = HostRuns.run("trip_reimorders");
        assertTrue(out.contains("show form: er_planebill VIEW pk 73"), out);
        assertTrue(out.contains("show form: er_tripreqbill_inter VIEW pk 31"), out);
        // The deleted detail's order is gone, while the orders on the other details stay.
        assertFalse(out.contains("ordernumber=PL-01"), out);
        assertTrue(out.contains("ordernumber=HT-02") && out.contains("ordernumber=PL-03"), out);
        // only the monthly settled detail counts
        assertTrue(out.contains("monthsettleamount=300"), out);
    }

    @Test
    void unknownRequestNumberOpensNothing() {
        // A scenario whose request number matches no request.
        String out = HostRuns.run("trip_reimorders_norequest");
        assertFalse(out.contains("show form"), out);
        assertTrue(out.contains("ordernumber=HT-02") && out.contains("ordernumber=PL-03"), out);
    }

    @Test
    void deletingATripDropsTheOrdersOfAllItsDetails() {
        // The single event deletes trip row 0, whose details hold both PL-01 and HT-02.
        String out = HostRuns.run("trip_reimorders", r -> r.put("events", JSONArray.parseArray("[[\"deleteRow\", \"tripentry\", 0]]")));
        assertFalse(out.contains("ordernumber=PL-01") || out.contains("ordernumber=HT-02"), out);
        assertTrue(out.contains("ordernumber=PL-03"), out);
        // Once the monthly-settled detail is gone, either a zero amount or no amount at all is
        // accepted.
        assertTrue(out.contains("monthsettleamount=0") || !out.contains("monthsettleamount="), out);
    }
}
