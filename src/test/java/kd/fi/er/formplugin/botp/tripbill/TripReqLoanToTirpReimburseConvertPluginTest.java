/*
 * Runs tripreq_loan_to_reim and checks that each reimbursement gets the travelers and open orders
 * of its own request's trip. The output is split at billno=CC-52, so the first bill's checks
 * cannot be met by text from the second bill.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripReqLoanToTirpReimburseConvertPluginTest {

    @Test
    void travelersAndOpenOrdersOfEachRequestAreCarried() {
        String out = HostRuns.run("tripreq_loan_to_reim");
        String first = out.substring(0, out.indexOf("billno=CC-52"));
        assertTrue(first.contains("tripentry[0].travelers[0] fbasedataid=#7(Li)\ntripentry[0].travelers[1] fbasedataid=#8(Wang)\n"), first);
        assertTrue(HostRuns.hasLine(first, "tripentry[0].entryentity[0] ", "ordernum=O-1", "orientryamount=650",
                "orderformid=er_planebill"), first);
        // Only the first trip row carries travelers, and O-2 shows on neither bill.
        assertFalse(first.contains("tripentry[1].travelers"), first);
        String second = out.substring(out.indexOf("billno=CC-52"));
        // On the second bill Li is the third traveler, at index 2, on trip row 0.
        assertTrue(second.contains("tripentry[0].travelers[2] fbasedataid=#7(Li)\n"), second);
        assertTrue(HostRuns.hasLine(second, "tripentry[0].entryentity[0] ", "ordernum=O-3", "orientryamount=280",
                "orderformid=er_hotelbill"), second);
        assertFalse(out.contains("O-2"), out);
    }

    @Test
    void requestWithoutOrdersGetsNoDetailRows() {
        // With the order table removed, no detail rows are built, but travelers are still carried.
        String out = HostRuns.run("tripreq_loan_to_reim", r -> r.getJSONObject("db").remove("er_allorderbill"));
        assertFalse(out.contains("entryentity["), out);
        assertTrue(out.contains("tripentry[0].travelers[2] fbasedataid=#7(Li)\n"), out);
    }
}
