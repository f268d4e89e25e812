/*
 * Runs tripreq_split, which maps trip requests to reimbursements so that a trip row with several
 * travelers becomes one row per traveler. It checks the rows, amounts, transport modes and order
 * detail rows. Extra traveler rows are added after the mapped rows, so trip 511's second traveler
 * lands at index 2, behind trip 512. The merge tests push requests 51 and 52 together, with and
 * without merge.pushdown.enable.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripreqbillSplitTravelerConverPluginTest {

    @Test
    void eachTravelerGetsATripRowOfHisOwn() {
        String out = HostRuns.run("tripreq_split");
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "seq=1", "tripamount=800", "tripentrysourceid=511"), out);
        assertTrue(out.contains("tripentry[0].travelers[0] fbasedataid=#7(Li)\n"), out);
        // When not merged, each traveler's copy keeps the full 800 and the trip's mulwayto values.
        assertTrue(HostRuns.hasLine(out, "tripentry[2] ", "seq=3", "tripamount=800", "tripentrysourceid=511"), out);
        assertTrue(out.contains("tripentry[2].travelers[0] fbasedataid=#8(Wang)\n"), out);
        assertTrue(out.contains("tripentry[2].mulwayto[0] fbasedataid=#1(Plane)\n"), out);
        // a trip without travelers stays one row
        assertTrue(HostRuns.hasLine(out, "tripentry[1] ", "seq=2", "tripamount=200", "tripentrysourceid=512"), out);
        assertTrue(out.contains("tripentry[1].mulwayto[0] fbasedataid=#2(Train)\n"), out);
        // The trip 512 row, which has no travelers, gets none on the first bill; this is checked
        // only up to billno=CC-52.
        assertFalse(out.substring(0, out.indexOf("billno=CC-52")).contains("tripentry[1].travelers"), out);
        String second = out.substring(out.indexOf("billno=CC-52"));
        // On the second bill each of the three rows holds one of Wang, Zhou and Li.
        assertTrue(second.contains("tripentry[0].travelers[0] fbasedataid=#8(Wang)\n")
                && second.contains("tripentry[1].travelers[0] fbasedataid=#9(Zhou)\n")
                && second.contains("tripentry[2].travelers[0] fbasedataid=#7(Li)\n"), second);
    }

    @Test
    void unreimbursedOrdersOfTheRequestBecomeDetailRows() {
        String out = HostRuns.run("tripreq_split");
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "ordernum=O-1", "orientryamount=650",
                "orderformid=er_planebill"), out);
        // O-2 appears on no bill, while O-1 becomes a detail row of trip row 0.
        assertFalse(out.contains("O-2"), out);
    }

    @Test
    void mergedRequestsKeepTheAmountOnTheFirstTravelersRowOnly() {
        String out = HostRuns.run("tripreq_split", r -> {
            r.put("config", new JSONObject().fluentPut("merge.pushdown.enable", "true"));
            r.put("events", JSONArray.parseArray("[[\"push\", [51, 52]]]"));
        });
        // With the merge setting, trip 521 of request 52 keeps its 300 on its first traveler's row
        // (Wang), at index 2.
        assertTrue(HostRuns.hasLine(out, "tripentry[2] ", "seq=3", "tripamount=300", "tripentrysourceid=521"), out);
        assertTrue(out.contains("tripentry[2].travelers[0] fbasedataid=#8(Wang)\n"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[3] ", "seq=4", "tripentrysourceid=511"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[4] ", "seq=5", "tripentrysourceid=521"), out);
        assertTrue(out.contains("tripentry[4].travelers[0] fbasedataid=#9(Zhou)\n"), out);
        // The later copies of 511 and 521, at indexes 3 and 4, must not show their trip's full
        // amount.
        assertFalse(HostRuns.hasLine(out, "tripentry[3] ", "tripamount=800")
                || HostRuns.hasLine(out, "tripentry[4] ", "tripamount=300"), out);
    }

    @Test
    void mergedRequestsWithoutTheMergeSettingArePairedByPosition() {
        String out = HostRuns.run("tripreq_split", r -> r.put("events", JSONArray.parseArray("[[\"push\", [51, 52]]]")));
        // Without the setting, the copies of 511 and 521 both keep their full 800 and 300, at
        // indexes 3 and 5.
        assertTrue(HostRuns.hasLine(out, "tripentry[3] ", "seq=4", "tripamount=800", "tripentrysourceid=511"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[5] ", "seq=6", "tripamount=300", "tripentrysourceid=521"), out);
    }
}
