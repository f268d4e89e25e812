/*
 * Runs tripreq_to_reim and checks that the conversion adds tripentrysourceid and travelers as
 * source fields, so the target trip row carries source row 511 and its 800 amount.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripreqbillToTripreimbursebillConverPluginTest {

    @Test
    void sourceEntryIdAndTravelersAreReadFromTheRequests() {
        String out = HostRuns.run("tripreq_to_reim");
        assertTrue(out.contains("== convert er_tripreqbill-er_tripreimbursebill\nsource fields +[tripentrysourceid, travelers]\n"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "tripamount=800", "tripentrysourceid=511"), out);
    }
}
