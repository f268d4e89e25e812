/*
 * Exercises the international trip request form through scenario runs and checks only the data
 * section of each output. The edit scenario syncs trips from the trip editor, merges and drops
 * rows, and derives header fields. The change scenario covers deleting approved or new trips and
 * cancelling the whole bill. Other runs cover moving a trip to another company's department,
 * multi-currency on and off, per-row exchange rates from each cost company's rate table, and a
 * change of applier. The helpers set events, cut the data section and turn a scenario into a
 * stored bill.
 */
package kd.fi.er.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class TripReqInterCommonFormPluginTest {

    private static void events(JSONObject run, String events) {
        run.put("events", JSONArray.parseArray(events));
    }

    /**
     * Returns the text between the "== data" and "== store" markers, so assertions see only the
     * form model and not the stored rows. It throws if either marker is missing or they come in
     * the wrong order.
     */
    private static String data(String out) {
        return out.substring(out.indexOf("== data"), out.indexOf("== store"));
    }

    @Test
    void editedTripsAreSyncedAndMergedFromTheTripEditor() {
        // The edit scenario opens the F7 on multitravelers, opens the trip editor in ADDNEW and
        // saves.
        String out = HostRuns.run("bill_tripreqinter_edit");
        assertTrue(out.contains("f7 multitravelers: #9\n"));
        assertTrue(out.contains("show form: er_intertripreq_trip ADDNEW"));
        assertTrue(out.contains("operation save done"));
        String data = data(out);
        // Header fields are derived from the trips: tripplace joins the route and tripdate spans
        // from the first start to the last end.
        assertTrue(HostRuns.hasLine(data, "", "amount=500", "biztype=1", "writebillmode=1", "showbudget=1",
                "tripplace=Shenzhen - Beijing - Tianjin", "tripdate=2026-12-20 ~ 2026-12-23"));
        assertTrue(HostRuns.hasLine(data, "tripentry[0] ", "id=501", "tripday=2", "enddate=2026-12-21"));
        assertTrue(HostRuns.hasLine(data, "tripentry[0].entryentity[0] ", "entryamount=500", "orientryamount=500"));
        assertTrue(HostRuns.hasLine(data, "tripentry[1] ", "from=#2(Beijing)", "to=#4(Tianjin)", "toadm=#4(Tianjin)",
                "tripcurrency=#1(CNY)", "tripday=2"));
        assertTrue(HostRuns.hasLine(data, "tripentry[1].travelers[1] ", "fbasedataid=#9(Zhou)"));
        // After the merge, trip row 502 no longer exists in the data.
        assertFalse(data.contains("id=502"));
    }

    @Test
    void approvedTripOfAChangeStaysAndClearedFieldsComeBack() {
        // The change scenario tries to delete approved trip 601. This is refused: the row stays,
        // marked iscancel, its cleared currency and cost department come back, and recovertrip is
        // shown.
        String out = HostRuns.run("bill_tripreqinter_change");
        assertTrue(out.contains("message: 本次变更新增行程才能删除，已审批行程请在审批通过状态下取消。"));
        String data = data(out);
        assertTrue(HostRuns.hasLine(data, "tripentry[0] ", "id=601", "iscancel=true"));
        assertTrue(HostRuns.hasLine(data, "tripentry[0].entryentity[0] ", "entrycurrency=#1(CNY)"));
        assertTrue(HostRuns.hasLine(data, "tripentry[1] ", "id=602", "entrycostdept=#12(Finance dept)"));
        assertTrue(out.contains("control recovertrip: {visible=true}"));
    }

    @Test
    void approvedTripOfAChangeStaysWhenAnotherRowHasFocus() {
        // Focus goes to row 1 before row 0 is deleted, so the refusal must depend on the deleted
        // row, not the focused one.
        String out = HostRuns.run("bill_tripreqinter_change", r -> events(r,
                "[[\"rowClick\", \"tripentry\", 1], [\"deleteRow\", \"tripentry\", 0]]"));
        assertTrue(out.contains("message: 本次变更新增行程才能删除，已审批行程请在审批通过状态下取消。"));
        assertTrue(data(out).contains("id=601"));
    }

    @Test
    void newTripOfAChangeMayBeDeleted() {
        // Row 602 is new to this change, so it is deleted without a message and the header amount
        // falls to 300.
        String out = HostRuns.run("bill_tripreqinter_change", r -> events(r,
                "[[\"rowClick\", \"tripentry\", 1], [\"deleteRow\", \"tripentry\", 1]]"));
        assertFalse(out.contains("message:"));
        assertFalse(data(out).contains("id=602"));
        assertTrue(HostRuns.hasLine(data(out), "", "amount=300"));
    }

    /**
     * Moves the scenario's data into er_tripreqbill_inter under id 100 and opens it in EDIT with
     * pkId 100, so whole-bill operations act on a stored bill.
     */
    private static void saved(JSONObject run) {
        JSONObject bill = run.getJSONObject("data");
        run.remove("data");
        bill.put("id", 100);
        run.put("status", "EDIT");
        run.put("pkId", 100);
        JSONArray rows = new JSONArray();
        rows.add(bill);
        run.getJSONObject("db").put("er_tripreqbill_inter", rows);
    }

    @Test
    void wholeCancelAsksFirstAndIsRefusedWhenTripsWentDownstream() {
        // The first pass of alltripcancel ends as cancelled while it asks for confirmation; after
        // Yes the operation runs again and is done.
        String out = HostRuns.run("bill_tripreqinter_change", r -> {
            saved(r);
            events(r, "[[\"operate\", \"alltripcancel\"], [\"confirm\", \"alltripcancel\", \"Yes\"]]");
        });
        assertTrue(out.contains("confirm: 整单行程将全部取消，确定取消吗？ [alltripcancel]"));
        assertTrue(out.contains("operation alltripcancel cancelled"));
        assertTrue(out.contains("operation alltripcancel done"));

        // A botp_link from bill 100 to an er_tripreimbursebill makes the cancel fail with a
        // business error before any question is asked.
        out = HostRuns.run("bill_tripreqinter_change", r -> {
            saved(r);
            r.getJSONObject("db").put("botp_link", JSONArray.parseArray("[{\"id\": 1, \"sbill\": \"er_tripreqbill_inter\","
                    + " \"sbillid\": 100, \"tbill\": \"er_tripreimbursebill\", \"tbillid\": 900}]"));
            events(r, "[[\"operate\", \"alltripcancel\"]]");
        });
        assertTrue(out.contains("business error: 行程已存在下游单据，不允许整单取消行程。"));
        assertFalse(out.contains("confirm:"));
    }

    @Test
    void costDepartmentOfAnotherCompanyMovesTheTripAndDropsForeignItems() {
        // Adds company 20 with department 22 and gives expense item 0 createorg 10. Moving trip 0
        // to department 22 moves it to company 20 and clears item #11 with a tip. Trip 1 is set to
        // department 12 and keeps item #12.
        String out = HostRuns.run("bill_tripreqinter_edit", r -> {
            JSONObject db = r.getJSONObject("db");
            db.getJSONArray("bos_org").addAll(JSONArray.parseArray("[{\"id\": 20, \"name\": \"Beijing Co\", \"orgpattern\": 1},"
                    + " {\"id\": 22, \"name\": \"Sales dept\", \"orgpattern\": 3, \"parent\": 20}]"));
            db.getJSONArray("er_expenseitemedit").getJSONObject(0).put("createorg", 10);
            events(r, "[[\"setValue\", \"entrycostdept\", 22, 0], [\"setValue\", \"entrycostdept\", 12, 1]]");
        });
        assertTrue(out.contains("tip: 费用项目不属于费用承担部门所在公司，已清空，请重新选择。"));
        String data = data(out);
        assertTrue(HostRuns.hasLine(data, "tripentry[0] ", "entrycostcompany=#20(Beijing Co)", "entrycostdept=#22(Sales dept)"));
        assertFalse(data.contains("expenseitem=#11(Hotel)"));
        assertTrue(data.contains("expenseitem=#12(Taxi)"));
    }

    @Test
    void switchingMultiCurrencyOffPutsRowsBackInTheBillCurrency() {
        String out = HostRuns.run("bill_tripreqinter_edit", r -> {
            r.getJSONObject("db").getJSONArray("bd_currency").add(JSONObject.parseObject("{\"id\": 2, \"name\": \"USD\"}"));
            // For nested fields the last index picks the trip row and the one before it picks the
            // expense row inside that trip, so "0, 1" means tripentry[1].entryentity[0].
            events(r, "[[\"setValue\", \"iscurrency\", true], [\"setValue\", \"entrycurrency\", 2, 0, 1],"
                    + " [\"setValue\", \"exchangerate\", 7, 0, 1], [\"setValue\", \"iscurrency\", false]]");
        });
        String data = data(out);
        // Turning multi-currency off puts the USD row back in CNY at rate 1, with amount 150.
        assertTrue(HostRuns.hasLine(data, "tripentry[1].entryentity[0] ", "entrycurrency=#1(CNY)", "exchangerate=1",
                "entryamount=150"));
        assertTrue(HostRuns.hasLine(data, "", "amount=450"));
    }

    @Test
    void rowAmountUsesTheRateOfItsOwnRow() {
        String out = HostRuns.run("bill_tripreqinter_edit", r -> {
            r.getJSONObject("db").getJSONArray("bd_currency").add(JSONObject.parseObject("{\"id\": 2, \"name\": \"USD\"}"));
            // Focus is on trip 0 while trip 1's row is edited, yet its amount is 20 × 7 = 140,
            // using the rate of trip 1's own row.
            events(r, "[[\"setValue\", \"iscurrency\", true], [\"setValue\", \"entrycurrency\", 2, 0, 1],"
                    + " [\"setValue\", \"exchangerate\", 7, 0, 1], [\"rowClick\", \"tripentry\", 0],"
                    + " [\"setValue\", \"orientryamount\", 20, 0, 1]]");
        });
        assertTrue(HostRuns.hasLine(data(out), "tripentry[1].entryentity[0] ", "exchangerate=7", "entryamount=140"), out);
    }

    @Test
    void anotherCostCompanyOfATripBringsItsRates() {
        String out = HostRuns.run("bill_tripreqinter_edit", r -> {
            JSONObject db = r.getJSONObject("db");
            db.getJSONArray("bd_currency").add(JSONObject.parseObject("{\"id\": 2, \"name\": \"USD\"}"));
            db.getJSONArray("bos_org").add(JSONObject.parseObject("{\"id\": 20, \"name\": \"Beijing Co\", \"orgpattern\": 1}"));
            // Rate table 9 holds 7.1 and table 8 holds 6.5 between currencies 2 and 1.
            db.put("bd_exrate_tree", JSONArray.parseArray("[{\"id\": 1, \"exctable\": 9, \"orgcur\": 2, \"cur\": 1, \"excval\": 7.1,"
                    + " \"effectdate\": \"2026-01-01\"}, {\"id\": 2, \"exctable\": 8, \"orgcur\": 2, \"cur\": 1, \"excval\": 6.5,"
                    + " \"effectdate\": \"2026-01-01\"}]"));
            // The er.<company>.exratetable keys tie company 10 to table 9 and company 20 to table
            // 8.
            r.put("sysparams", JSONObject.parseObject("{\"er.10.exratetable\": 9, \"er.20.exratetable\": 8}"));
            events(r, "[[\"setValue\", \"iscurrency\", true], [\"setValue\", \"entrycurrency\", 2, 0, 1],"
                    + " [\"setValue\", \"entrycostcompany\", 20, 1]]");
        });
        // Moving trip 1 to cost company 20 switches the row to table 8: 150 × 6.5 = 975.
        assertTrue(HostRuns.hasLine(data(out), "tripentry[1].entryentity[0] ", "exchangerate=6.5", "entryamount=975"), out);
    }

    @Test
    void anotherApplierBringsHisJobAndLeavesTheCompanions() {
        // Picking user 9 as applier brings his phone, position and org, and clears the companions
        // and the old applier from the traveller rows.
        String out = HostRuns.run("bill_tripreqinter_edit", r -> events(r,
                "[[\"closed\", \"er_changeapplier\", {\"listSelectedRows\": [9]}]]"));
        String data = data(out);
        assertTrue(HostRuns.hasLine(data, "", "applier=#9(Zhou)", "tel=139", "applierpositionstr=Engineer",
                "org=#12(Finance dept)"));
        assertFalse(data.contains("multitravelers[0]"));
        assertFalse(data.contains("fbasedataid=#7(Li)"));
    }
}
