/*
 * Drives the supplier-grant dialog through the "trip_auth" scenario with HostRuns and searches the
 * returned transcript for grid rows, stored grant records, supplier calls and control states. The
 * default run grants TONGCHENG only. The other tests replace the scenario's event list to tick and
 * untick rows or click a row's hyperlink.
 */
package kd.fi.er.formplugin.trip.home;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class TripAuthPluginTest {

    @Test
    void tickedUngrantedSuppliersAreGrantedAndSynced() {
        String out = HostRuns.run("trip_auth");
        // DIDI is granted already, MEIYA is on trial elsewhere, GAODE is off
        assertTrue(out.contains("entryentity[0] seq=1, servername=TONGCHENG, check=true\nentryentity[1] seq=2, servername=XIECHENG\n== store"), out);
        // Only the ticked row has check=true, so TONGCHENG alone reaches grantservers and is the
        // only supplier sent a User_Grant call.
        assertTrue(out.contains("grantcontent_tag=name,idcard, grantmodel=web, grantusername=Li Lei, grantip=127.0.0.1, "
                + "grantservers=TONGCHENG, grant=1, grantuserno=E007, grantuser=7]"), out);
        assertTrue(out.contains("call TONGCHENG User_Grant {userno=E007, grant=1, loginExternalPlatforms=true}"), out);
        assertFalse(out.contains("XIECHENG User_Grant"), out);
    }

    @Test
    void okStaysDisabledUntilARowIsTickedAndNothingTickedSavesNothing() {
        // Ticking row 0 and then unticking it leaves no row ticked, so OK ends disabled and the
        // click closes without storing or calling anything.
        String out = HostRuns.run("trip_auth", r -> r.put("events", JSONArray.parseArray(
                "[[\"setValue\", \"check\", true, 0], [\"setValue\", \"check\", false, 0], [\"click\", \"btnok\"]]")));
        assertTrue(out.contains("control btnok: {enable=false}"), out);
        assertFalse(out.contains("insert") || out.contains("call "), out);
        assertTrue(out.contains("closed"), out);
    }

    @Test
    void aRowsHyperlinkExplainsWhatItsSupplierReceives() {
        String out = HostRuns.run("trip_auth", r -> r.put("events", JSONArray.parseArray(
                "[[\"hyperLink\", \"servername\", 1, \"entryentity\"]]")));
        assertTrue(out.contains("show form: er_trip_grantcontent ADDNEW {server=XIECHENG}"), out);
    }
}
