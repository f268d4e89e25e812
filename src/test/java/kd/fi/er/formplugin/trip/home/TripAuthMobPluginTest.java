/*
 * Runs the mobile grant scenario and checks which supplier rows are shown, what a confirmed grant
 * records and sends to the supplier, and when the form closes. A grant that opens a supplier page
 * returns that supplier and keeps the form open. Waiting, or confirming with nothing ticked,
 * returns notGrant and closes the form.
 */
package kd.fi.er.formplugin.trip.home;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class TripAuthMobPluginTest {

    @Test
    void aSingleDidiGrantIsSavedSyncedAndOpensDidisPage() {
        String out = HostRuns.run("trip_auth_mob");
        // The first grid holds the tickable supplier, already ticked; the second lists the other
        // supplier.
        assertTrue(out.contains("entryentity0[0] seq=1, check0=true, servername0=DIDI")
                && out.contains("entryentity1[0] seq=1, servername1=XIECHENG"), out);
        assertTrue(out.contains("control panel2: {visible=false}"), out);
        // The grant record stores the channel, the user and the list of granted suppliers.
        assertTrue(out.contains("grantcontent_tag=phone, grantmodel=mobile, grantusername=Li Lei, grantip=127.0.0.1, grantservers=DIDI"), out);
        // The grant call carries the employee number with grant=1.
        assertTrue(out.contains("call DIDI User_Grant {userno=E007, grant=1, loginExternalPlatforms=true}"), out);
        assertTrue(out.contains("show form: er_externalsystem ADDNEW {server=DIDI, url=https://didi.example/car}"), out);
        assertTrue(out.contains("returned: {server=DIDI}"), out);
        // a supplier page opened, so the form stays
        assertFalse(out.contains("closed"), out);
    }

    @Test
    void waitingOrTickingNothingGrantsNothingAndCloses() {
        // Two routes to no grant: pressing wait, or ticking and then unticking row 0 before
        // confirming.
        for (String events : new String[]{"[[\"click\", \"wait\"]]", "[[\"setValue\", \"check0\", true, 0], "
                + "[\"setValue\", \"check0\", false, 0], [\"click\", \"confirm\"]]"}) {
            String out = HostRuns.run("trip_auth_mob", r -> r.put("events", JSONArray.parseArray(events)));
            assertTrue(out.contains("returned: {result=notGrant}\nclosed"), out);
            // Neither route inserts a grant record or calls a supplier.
            assertFalse(out.contains("insert") || out.contains("call "), out);
        }
    }

    @Test
    void tappingASuppliersCardExplainsTheGrant() {
        // Taps row 0 of the second grid, which opens that supplier's grant explanation.
        String out = HostRuns.run("trip_auth_mob", r -> r.put("events", JSONArray.parseArray("[[\"rowClick\", \"entryentity1\", 0]]")));
        assertTrue(out.contains("show form: er_trip_grantcontent_mb ADDNEW {server=XIECHENG}"), out);
    }
}
