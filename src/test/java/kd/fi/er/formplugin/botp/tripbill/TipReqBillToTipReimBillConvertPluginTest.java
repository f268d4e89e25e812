/*
 * Runs the tripreq_to_reim conversion and checks that each expense detail row of the reimbursement
 * keeps its source request bill and trip ids. Only the detail rows under a trip that carries
 * attachments receive them, so the outbound trip gets both files in order and the return trip gets
 * none.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TipReqBillToTipReimBillConvertPluginTest {

    @Test
    void attachmentsOfEachRequestTripGoToItsDetailRows() {
        String out = HostRuns.run("tripreq_to_reim");
        // Trip 511 of request 51 maps to tripentry[0] and trip 512 to tripentry[1].
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "wbsrcbillid=51", "wbsrcentryid=511"), out);
        assertTrue(out.contains("tripentry[0].entryentity[0].attachmentfield[0] fbasedataid=#91(ticket.pdf)\n"
                + "tripentry[0].entryentity[0].attachmentfield[1] fbasedataid=#92(hotel.pdf)\n"), out);
        // the return trip has no attachments
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[0] ", "wbsrcbillid=51", "wbsrcentryid=512"), out);
        assertFalse(out.contains("tripentry[1].entryentity[0].attachmentfield"), out);
    }
}
