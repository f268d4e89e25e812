/*
 * Tests the mobile list of international trip requests: booking and more actions on the selected
 * row, opening rows by their status, and which bills are listed. listed cuts the output between
 * the list header and the store section so that list checks ignore other lines. events replaces
 * the scenario's events with parsed ones.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class TripReqInterMobListTest {

    private static String listed(String out) {
        // Both markers must be present, in that order; otherwise substring throws and the test
        // fails.
        return out.substring(out.indexOf("== list er_tripreqbill_inter"), out.indexOf("== store"));
    }

    /**
     * Each string is parsed as one event array, and the scenario's own events are dropped.
     */
    private static void events(JSONObject run, String... events) {
        JSONArray list = new JSONArray();
        for (String e : events) {
            list.add(JSONArray.parseArray(e));
        }
        run.put("events", list);
    }

    @Test
    void unapprovedRequestIsNotBookedAndMoreActionsLeadToTheChange() {
        String out = HostRuns.run("bill_tripreqmoblist");
        // The selected bill is not approved, so booking is refused with a tip.
        assertTrue(out.contains("tip: 出差申请单状态为审批通过才可以预订。"));
        // The more-actions page receives the list's form id and the selected bill's status and id.
        assertTrue(out.contains("show form: er_tripreim_btnmore ADDNEW {formId=er_tripreqbill_inter, billstatus=C, billId=2}"));
        assertTrue(out.contains("operation intertripchange done"));
        assertTrue(out.contains("show form: er_tripreq_inter_approval"));
        assertTrue(out.contains("control autoreimburse: {visible=false}"));
        String list = listed(out);
        assertTrue(list.contains("CCSQ-031") && list.contains("CCSQ-032") && list.contains("CCSQ-034"));
        assertFalse(list.contains("CCSQ-033"));
    }

    @Test
    void withoutSelectionTheButtonsDoNothing() {
        String out = HostRuns.run("bill_tripreqmoblist_none");
        assertFalse(out.contains("tip:"));
        assertFalse(out.contains("show form"));
        assertFalse(out.contains("operation"));
    }

    @Test
    void approvedRequestOpensTheBookingPageWithItsTrips() {
        String out = HostRuns.run("bill_tripreqmoblist", r -> {
            // Setting status E on the selected second row, CCSQ-032, lets booking go ahead.
            r.getJSONObject("db").getJSONArray("er_tripreqbill_inter").getJSONObject(1).put("billstatus", "E");
            events(r, "[\"click\", \"book\"]");
        });
        assertFalse(out.contains("tip:"));
        assertTrue(out.contains("show form: er_externalsystem"));
        assertTrue(out.contains("applyBillNumber=CCSQ-032"));
        // The booking page receives the bill number and the class name of this list plugin.
        assertTrue(out.contains("pluginName=kd.fi.er.formplugin.bill.travel.TripReqInterMobList"));
    }

    @Test
    void whiteListedApplierBooksBeforeApproval() {
        String out = HostRuns.run("bill_tripreqmoblist", r -> {
            JSONArray rows = new JSONArray();
            // An enabled white-list row of type 1 for user 9 lets the applier book while the bill
            // is unapproved.
            rows.add(JSONObject.parseObject("{\"id\": 1, \"user\": 9, \"enble\": true, \"type\": \"1\"}"));
            r.getJSONObject("db").put("er_businesswhitelist", rows);
            events(r, "[\"click\", \"book\"]");
        });
        assertFalse(out.contains("tip:"));
        assertTrue(out.contains("show form: er_externalsystem"));
    }

    @Test
    void savedRequestOpensForEditingInItsOwnForm() {
        String out = HostRuns.run("bill_tripreqmoblist", r -> {
            // Selecting and opening row 4, a saved request, opens the request form itself in EDIT.
            r.getJSONObject("selected").put("billlistap", JSONArray.parseArray("[4]"));
            events(r, "[\"openRow\", 4]");
        });
        assertTrue(out.contains("show form: er_tripreqbill_inter EDIT pk 4"));
    }

    @Test
    void anOpenedRowIsCurrentAndOpensByItsOwnStatus() {
        String out = HostRuns.run("bill_tripreqmoblist_open");
        // Row 54 opens in EDIT, and then row 53 opens in its approval form under AUDIT, in that
        // order.
        assertTrue(out.contains("show form: er_tripreqbill_inter EDIT pk 54\n"
                + "show form: er_tripreq_inter_approval AUDIT pk 53\n"), out);
    }

    @Test
    void travelersSeeTheirRequestsOnlyWithTheSwitchOn() {
        // Without er_trip_syncconfig, CCSQ-034 drops off the list.
        String out = HostRuns.run("bill_tripreqmoblist", r -> r.getJSONObject("db").remove("er_trip_syncconfig"));
        assertFalse(listed(out).contains("CCSQ-034"));
    }
}
