package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripReqLoanToTirpReimburseConvertPluginTest {

    @Test
    void travelersAndOpenOrdersOfEachRequestAreCarried() {
        String out = HostRuns.run("tripreq_loan_to_reim");
        assertTrue(out.contains("tripentry[0] tripamount=800, from=Shenzhen, to=Beijing, tripentrysourceid=511\n"
                + "tripentry[0].travelers[0] fbasedataid=#7(Li)\ntripentry[0].travelers[1] fbasedataid=#8(Wang)\n"
                + "tripentry[0].entryentity[0] seq=1, ordernum=O-1, orientryamount=650, orderformid=er_planebill\n"
                + "tripentry[1] tripamount=200"), out);
        assertTrue(out.contains("tripentry[0].travelers[2] fbasedataid=#7(Li)\n"
                + "tripentry[0].entryentity[0] seq=1, ordernum=O-3, orientryamount=280, orderformid=er_hotelbill\n"), out);
        assertFalse(out.contains("O-2"), out);
    }

    @Test
    void requestWithoutOrdersGetsNoDetailRows() {
        String out = HostRuns.run("tripreq_loan_to_reim", r -> r.getJSONObject("db").remove("er_allorderbill"));
        assertFalse(out.contains("entryentity["), out);
        assertTrue(out.contains("tripentry[0].travelers[2] fbasedataid=#7(Li)\n== store"), out);
    }
}
