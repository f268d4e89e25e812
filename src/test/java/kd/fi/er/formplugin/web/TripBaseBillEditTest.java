/*
 * Checks the trip request bill page through the host runner's web_tripreqedit run: opening a new
 * request, changing its applier, saving it, pushing it down and clicking its trip panel. Each test
 * edits the run's JSON (stored tables, bill data, queued events, or the id of the bill to load)
 * and then searches the printed output. When pkId is set, the host loads that bill from the store
 * instead of creating new data.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class TripBaseBillEditTest {

    @Test
    void newRequestOpensTripEditorAndOrdersAndTakesTheNewApplier() {
        // The default run opens a new bill, picks a new applier in its third queued event and
        // saves the bill.
        String out = HostRuns.run("web_tripreqedit");
        // tripEntryRowIndex=-1 opens the editor on no existing trip row. Clicking the panel of a
        // submitted bill passes 1 instead.
        assertTrue(out.contains("show form: er_tripentryedit ADDNEW {formId=er_tripreqbill, tripEntryRowIndex=-1,"), out);
        assertTrue(out.contains("isEnable=true"), out);
        assertTrue(out.contains("show form: er_travel_up_order ADDNEW {existOrderNums={}, opttype=view, entityId=er_tripreqbill, billnos=[TR-31]}"), out);
        assertTrue(out.contains("control mulwayto: {visible=true}") && out.contains("control to: {visible=false}"), out);
        assertTrue(out.contains("control telv: {text=139}") && out.contains("control applierpositionv: {text=Engineer}"), out);
        assertTrue(out.contains("operation save done"), out);
        assertTrue(out.contains("insert er_tripreqbill #100001 ["), out);
        // The text is cut from the printed bill onward, so the field checks below see the saved
        // bill's values and not earlier messages.
        String bill = out.substring(out.indexOf("== data er_tripreqbill"));
        for (String value : new String[]{"applier=#9(Zhou)", "org=#13(IT dept)", "costdept=#13(IT dept)", "tel=139",
                "amount=1250", "paycompany=#10(Shenzhen Co)", "currency=#1(CNY)"}) {
            assertTrue(bill.contains(value), value + "\n" + out);
        }
        // The new applier is also written into the second trip row's travelers, a multi-select
        // field that the host prints as sub-rows.
        assertTrue(out.contains("tripentry[1].travelers[0] id=900000004, fbasedataid=#9(Zhou)"), out);
    }

    @Test
    void departmentOutsideTheCostCompanyStopsTheSave() {
        String out = HostRuns.run("web_tripreqedit", r -> {
            // Adds a second company (pattern 1) and a department under it (pattern 3, parent 11).
            // The third event's returned value then names department 14, which lies outside
            // company 10.
            r.getJSONObject("db").getJSONArray("bos_org").add(JSONObject.parseObject(
                    "{\"id\": 11, \"name\": \"Beijing Co\", \"orgpattern\": 1}"));
            r.getJSONObject("db").getJSONArray("bos_org").add(JSONObject.parseObject(
                    "{\"id\": 14, \"name\": \"Beijing Sales\", \"orgpattern\": 3, \"parent\": 11}"));
            r.getJSONArray("events").getJSONArray(2).getJSONObject(2).put("deptId", 14);
        });
        // The save is cancelled before the bill is inserted.
        assertTrue(out.contains("operation save cancelled"), out);
        assertFalse(out.contains("insert er_tripreqbill"), out);
    }

    @Test
    void closedApplierPickerChangesNothing() {
        // A null value in the third event means the applier picker closed without a pick. The bill
        // keeps its first applier and department, and no applier labels are set.
        String out = HostRuns.run("web_tripreqedit", r -> r.getJSONArray("events").getJSONArray(2).set(2, null));
        assertTrue(out.contains("applier=#7(Li)") && out.contains("org=#12(Finance dept)"), out);
        assertFalse(out.contains("control telv"), out);
    }

    @Test
    void pushDownIsStoppedByAnExistingReimbursementOrOpenOrders() {
        // A submitted request (status C) with id 31. Each run below stores it and loads it through
        // pkId.
        JSONObject request = JSONObject.parseObject("{\"id\": 31, \"billno\": \"TR-31\", \"billstatus\": \"C\", \"applier\": 7,"
                + " \"company\": 10, \"costcompany\": 10, \"org\": 12, \"costdept\": 12, \"currency\": 1}");
        String reimbursed = HostRuns.run("web_tripreqedit", r -> {
            r.put("pkId", 31);
            r.getJSONObject("db").put("er_tripreqbill", new JSONArray().fluentAdd(request));
            // A reimbursement whose write-off rows name request 31 blocks the push.
            r.getJSONObject("db").put("er_tripreimbursebill", JSONArray.parseArray(
                    "[{\"id\": 40, \"billno\": \"TRB-40\", \"writeoffapply\": [{\"sourceapplybillid\": \"31\", \"applybillno\": \"TR-31\"}]}]"));
            // Clicking pushdown passes through beforeItemClick, and the host runs the operation
            // only when no plugin cancels the click. A missing "operation pushdown" line therefore
            // means the plugin cancelled.
            r.put("events", JSONArray.parseArray("[[\"itemClick\", \"pushdown\", \"pushdown\"]]"));
        });
        assertTrue(reimbursed.contains("tip: 出差申请单TR-31已生成报销单TRB-40，不能再次下推。"), reimbursed);
        assertFalse(reimbursed.contains("operation pushdown"), reimbursed);
        String orders = HostRuns.run("web_tripreqedit", r -> {
            r.put("pkId", 31);
            r.getJSONObject("db").put("er_tripreqbill", new JSONArray().fluentAdd(request));
            // A travel order of TR-31 that is not yet reimbursed also blocks the push.
            r.getJSONObject("db").put("er_allorderbill", JSONArray.parseArray(
                    "[{\"id\": 1, \"ordernum\": \"PL-01\", \"oabillnum\": \"TR-31\", \"isreimburse\": false}]"));
            r.put("events", JSONArray.parseArray("[[\"itemClick\", \"pushdown\", \"pushdown\"]]"));
        });
        assertTrue(orders.contains("tip: 出差申请单TR-31存在未报销的商旅订单：PL-01。"), orders);
        assertFalse(orders.contains("operation pushdown"), orders);
        // With neither a reimbursement nor an open order, the pushdown runs.
        String free = HostRuns.run("web_tripreqedit", r -> {
            r.put("pkId", 31);
            r.getJSONObject("db").put("er_tripreqbill", new JSONArray().fluentAdd(request));
            r.put("events", JSONArray.parseArray("[[\"itemClick\", \"pushdown\", \"pushdown\"]]"));
        });
        assertTrue(free.contains("operation pushdown done"), free);
    }

    @Test
    void tripPanelOpensReadOnlyOnlyForSubmittedRequests() {
        // Status C opens the panel's trip editor on row 1 as read only; status A opens nothing.
        String submitted = HostRuns.run("web_tripreqedit", r -> {
            r.getJSONObject("data").put("billstatus", "C");
            r.put("events", JSONArray.parseArray("[[\"click\", \"cardentryflexpanelap\"]]"));
        });
        assertTrue(submitted.contains("show form: er_tripentryedit") && submitted.contains("tripEntryRowIndex=1")
                && submitted.contains("isEnable=false"), submitted);
        String draft = HostRuns.run("web_tripreqedit", r -> {
            r.getJSONObject("data").put("billstatus", "A");
            r.put("events", JSONArray.parseArray("[[\"click\", \"cardentryflexpanelap\"]]"));
        });
        assertFalse(draft.contains("show form"), draft);
    }
}
