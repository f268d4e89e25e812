/*
 * Drives the "trip_update_oabillnum" dialog, where the first event enters a new request number for
 * a plane order. A valid number is written to the order, its linked checking and all-order records
 * and an operation log, and then the dialog returns result=true and closes. A blank or unknown
 * number only shows a tip and leaves the dialog open. The line helper isolates one update
 * statement so several of its fields can be checked together.
 */
package kd.fi.er.formplugin.trip.order;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class UpdateOabillNumPluginTest {

    @Test
    void newNumberReachesTheOrderItsLinkedRecordsAndTheLog() {
        String out = HostRuns.run("trip_update_oabillnum");
        String order = line(out, "update er_planebill #1745203916431370240 ");
        // SQ-002 belongs to the inter request form with trip 6012, so the form id and trip id are
        // rewritten together with the number.
        assertTrue(order.contains("oabillformid=er_tripreqbill_inter") && order.contains("tripid=6012")
                && order.contains("oabillnum=SQ-002"), out);
        assertTrue(out.contains("update er_planecheckingbill #71 [oabillnum=SQ-002]"), out);
        assertTrue(line(out, "update er_allorderbill #81 ").contains("oabillnum=SQ-002"), out);
        assertTrue(out.contains("update er_allcheckingbill #91 [oabillnum=SQ-002]"), out);
        assertFalse(out.contains("#72"), out);
        assertTrue(out.contains("opdescription=单据P-1001，修改字段：申请单号，修改前：SQ-001，修改后：SQ-002。"), out);
        assertTrue(out.contains("returned: {result=true}\nclosed"), out);
    }

    @Test
    void aBlankOrUnknownNumberChangesNothingAndKeepsTheDialogOpen() {
        // The third element of the first event is the entered number, and a single space counts as
        // blank.
        String blank = HostRuns.run("trip_update_oabillnum", r -> r.getJSONArray("events").getJSONArray(0).set(2, " "));
        assertTrue(blank.contains("tip: 请录入“修改后申请单号”。"), blank);
        String unknown = HostRuns.run("trip_update_oabillnum", r -> r.getJSONArray("events").getJSONArray(0).set(2, "SQ-404"));
        assertTrue(unknown.contains("tip: 申请单号不存在。"), unknown);
        for (String out : new String[]{blank, unknown}) {
            assertFalse(out.contains("update ") || out.contains("closed"), out);
        }
    }

    @Test
    void theRecordedRequestFormIsSearchedFirst() {
        String out = HostRuns.run("trip_update_oabillnum", r -> {
            // Recording er_tripreqbill on the order and entering SQ-001 again makes that form the
            // first searched, giving trip 5011. The order update then carries no oabillnum field.
            r.getJSONObject("db").getJSONArray("er_planebill").getJSONObject(0).put("oabillformid", "er_tripreqbill");
            r.getJSONArray("events").getJSONArray(0).set(2, "SQ-001");
        });
        String order = line(out, "update er_planebill #1745203916431370240 ");
        assertTrue(order.contains("tripid=5011") && !order.contains("oabillnum="), out);
    }

    /**
     * Returns the first transcript line starting with the prefix, or an empty string, so a missing
     * line fails the following contains check instead of throwing.
     */
    private static String line(String out, String start) {
        for (String line : out.split("\n")) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        return "";
    }
}
