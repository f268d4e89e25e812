/*
 * Tests the mobile page listing the applier's trip requests for picking. Confirm returns the
 * ticked ids under er_tripreqbill_inter and closes the page, unless a ticked request has
 * unreimbursed orders. Each row shows its destination cities, and the focused request's approval
 * form can be opened. listed cuts the output between 'list billlistap:' and '== data'.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class UpDrawTripreqbillinterMobPluginTest {

    private static String listed(String out) {
        return out.substring(out.indexOf("list billlistap:"), out.indexOf("== data"));
    }

    @Test
    void confirmReturnsTheTickedRequestsOfTheApplier() {
        String out = HostRuns.run("bill_updrawtripreq");
        assertTrue(out.contains("show form: er_tripreq_inter_approval"));
        assertTrue(out.contains("pk 2"));
        // The ids come back as 3 then 2, and the closed line follows directly.
        assertTrue(out.contains("returned: {er_tripreqbill_inter=[3, 2]}\nclosed"));
        String list = listed(out);
        assertTrue(list.contains("CCSQ-002") && list.contains("CCSQ-003"));
        for (String other : new String[]{"CCSQ-001", "CCSQ-004", "CCSQ-005", "CCSQ-006"}) {
            assertFalse(list.contains(other), other);
        }
    }

    @Test
    void theApprovalOfTheFocusedRequestOpensForViewing() {
        String out = HostRuns.run("bill_updrawtripreq_view");
        // The focused row's approval form opens in VIEW for pk 81.
        assertTrue(out.contains("show form: er_tripreq_inter_approval VIEW pk 81\n"), out);
    }

    @Test
    void destinationColumnShowsEachCityOnceInTripOrder() {
        String out = HostRuns.run("bill_updrawtripreq");
        // Cities follow trip order with repeats dropped and are joined by a comma and a space. A
        // request without cities shows an empty value.
        assertTrue(out.contains("shown {rfrom=Singapore, Shanghai, billno=CCSQ-002}"));
        assertTrue(out.contains("shown {rfrom=, billno=CCSQ-003}"));
    }

    @Test
    void unreimbursedOrdersBlockTheConfirmation() {
        String out = HostRuns.run("bill_updrawtripreq_unused");
        // The tip names the request and its unreimbursed orders, nothing is returned, and the page
        // stays open.
        assertTrue(out.contains("tip: 出差申请单CCSQ-002存在未报销的商旅订单：HT-02, HT-03。"));
        assertFalse(out.contains("returned"));
        assertFalse(out.contains("closed"));
    }

    @Test
    void closeButtonClosesWithoutTheOrderCheck() {
        String out = HostRuns.run("bill_updrawtripreq_unused", r -> {
            JSONArray events = new JSONArray();
            // Clicking vectorap closes the page without running the order check.
            events.add(JSONArray.parseArray("[\"click\", \"vectorap\"]"));
            r.put("events", events);
        });
        assertFalse(out.contains("tip:"));
        assertTrue(out.contains("closed"));
    }

    @Test
    void parentWithoutApplierRestrictsNothing() {
        // Removing the parent's applier lifts the applier filter, so CCSQ-001, 004 and 006 show as
        // well.
        String out = HostRuns.run("bill_updrawtripreq", r -> r.getJSONObject("parent").getJSONObject("data").remove("applier"));
        String list = listed(out);
        assertTrue(list.contains("CCSQ-001") && list.contains("CCSQ-004") && list.contains("CCSQ-006"));
    }
}
