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
        assertTrue(out.contains("tripentry[0] seq=1, tripamount=800, from=Shenzhen, to=Beijing, tripentrysourceid=511\n"
                + "tripentry[0].travelers[0] fbasedataid=#7(Li)\n"), out);
        assertTrue(out.contains("tripentry[2] seq=3, tripamount=800, from=Shenzhen, to=Beijing, tripentrysourceid=511\n"
                + "tripentry[2].travelers[0] fbasedataid=#8(Wang)\ntripentry[2].mulwayto[0] fbasedataid=#1(Plane)\n"), out);
        // a trip without travelers stays one row
        assertTrue(out.contains("tripentry[1] seq=2, tripamount=200, from=Beijing, to=Shenzhen, tripentrysourceid=512\n"
                + "tripentry[1].mulwayto[0] fbasedataid=#2(Train)\n"), out);
        assertTrue(out.contains("billno=CC-52\ntripentry[0] seq=1, tripamount=300, from=Shenzhen, to=Shanghai, tripentrysourceid=521\n"
                + "tripentry[0].travelers[0] fbasedataid=#8(Wang)\ntripentry[1] seq=2,"), out);
        assertTrue(out.contains("tripentry[2].travelers[0] fbasedataid=#7(Li)\n== store"), out);
    }

    @Test
    void unreimbursedOrdersOfTheRequestBecomeDetailRows() {
        String out = HostRuns.run("tripreq_split");
        assertTrue(out.contains("tripentry[0].entryentity[0] seq=1, ordernum=O-1, orientryamount=650, orderformid=er_planebill\n"), out);
        assertFalse(out.contains("O-2"), out);
    }

    @Test
    void mergedRequestsKeepTheAmountOnTheFirstTravelersRowOnly() {
        String out = HostRuns.run("tripreq_split", r -> {
            r.put("config", new JSONObject().fluentPut("merge.pushdown.enable", "true"));
            r.put("events", JSONArray.parseArray("[[\"push\", [51, 52]]]"));
        });
        assertTrue(out.contains("tripentry[2] seq=3, tripamount=300, from=Shenzhen, to=Shanghai, tripentrysourceid=521\n"
                + "tripentry[2].travelers[0] fbasedataid=#8(Wang)\n"), out);
        assertTrue(out.contains("tripentry[3] seq=4, from=Shenzhen, to=Beijing, tripentrysourceid=511\n"), out);
        assertTrue(out.contains("tripentry[4] seq=5, from=Shenzhen, to=Shanghai, tripentrysourceid=521\n"
                + "tripentry[4].travelers[0] fbasedataid=#9(Zhou)\n"), out);
    }

    @Test
    void mergedRequestsWithoutTheMergeSettingArePairedByPosition() {
        String out = HostRuns.run("tripreq_split", r -> r.put("events", JSONArray.parseArray("[[\"push\", [51, 52]]]")));
        assertTrue(out.contains("tripentry[3] seq=4, tripamount=800, from=Shenzhen, to=Beijing, tripentrysourceid=511\n"), out);
        assertTrue(out.contains("tripentry[5] seq=6, tripamount=300, from=Shenzhen, to=Shanghai, tripentrysourceid=521\n"), out);
    }
}
