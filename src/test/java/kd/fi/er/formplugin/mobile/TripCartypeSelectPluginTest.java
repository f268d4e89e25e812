/*
 * Runs the mobile_tripcartype scenarios through HostRuns and checks the vehicle-type chooser's
 * log: the listed vehicle types and where tapping a row leads. The route depends on the open trip
 * requests in er_tripreqbill. One open request lets the booking go on, several open a request
 * chooser, and none opens the request-create form first.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class TripCartypeSelectPluginTest {

    @Test
    void vehicleTypesListAndEachRoutesToItsCarBookingStep() {
        String out = HostRuns.run("mobile_tripcartype");
        // The block is matched as one piece: taps reach the external car page or
        // er_dailyvehicle_create, and finally the page returns a billid and closes.
        assertTrue(out.contains("== view er_trip_cartype_sel\n"
                + "show form: er_externalsystem ADDNEW {server=CHAILVYIHAO, url=https://tripone.local/car}\n"
                + "show form: er_dailyvehicle_create ADDNEW {key=travelnoone_car}\n"
                + "show form: er_externalsystem ADDNEW {server=CHAILVYIHAO, url=https://tripone.local/car}\n"
                + "returned: {\"billid\":5}\nclosed\n"), out);
        assertTrue(out.contains("entryentity[2] seq=3, vehicletype=V-OT") && !out.contains("entryentity[3]"), out);
        assertTrue(out.contains("applyBillNumber=SQ-41, isPC=false, employeeNumber=u1}"), out);
    }

    @Test
    void severalOpenTripRequestsAreOfferedForChoice() {
        String out = HostRuns.run("mobile_tripcartype", r -> {
            // Changing the end date of the second request's first trip row leaves two open
            // requests. The row tap then offers both for choice, and the supplier is never called.
            r.getJSONObject("db").getJSONArray("er_tripreqbill").getJSONObject(1).getJSONArray("tripentry").getJSONObject(0)
                    .put("enddate", "2026-06-01");
            r.put("events", JSON.parseArray("[[\"rowClick\", \"entryentity\", 0]]"));
        });
        assertTrue(out.contains("show form: er_tripreq_sel ADDNEW {bills=[{id=41, billno=SQ-41,") && out.contains("{id=42, billno=SQ-42,"), out);
        assertFalse(out.contains("call CHAILVYIHAO"), out);
    }

    @Test
    void withoutOpenTripRequestOneIsCreatedFirst() {
        String out = HostRuns.run("mobile_tripcartype", r -> {
            // Setting the run's current time leaves no open request. The row tap therefore opens
            // er_tripreq_create, and closing it logs nothing before the data section.
            r.put("now", "2026-07-01 09:00:00");
            r.put("events", JSON.parseArray("[[\"rowClick\", \"entryentity\", 0], [\"closed\", \"er_tripreq_create\", null]]"));
        });
        assertTrue(out.contains("show form: er_tripreq_create ADDNEW {key=travelnoone_car}\n== data"), out);
    }
}
