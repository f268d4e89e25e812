package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripreqbillToTripreimbursebillConverPluginTest {

    @Test
    void sourceEntryIdAndTravelersAreReadFromTheRequests() {
        String out = HostRuns.run("tripreq_to_reim");
        assertTrue(out.contains("== convert er_tripreqbill-er_tripreimbursebill\nsource fields +[tripentrysourceid, travelers]\n"), out);
        assertTrue(out.contains("tripentry[0] tripamount=800, from=Shenzhen, to=Beijing, tripentrysourceid=511\n"), out);
    }
}
