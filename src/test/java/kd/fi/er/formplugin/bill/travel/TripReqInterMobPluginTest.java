/*
 * Tests the two-step mobile form for an international trip request: basic information first, then
 * trips. It covers multi-city choice, applier and traveler pickers, currency handling and the
 * delete rule, ending in a submit that opens the list. data cuts the output between '== data' and
 * '== store' so that field checks read only the saved bill. events replaces the scenario's events
 * with one parsed array.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class TripReqInterMobPluginTest {

    private static void events(JSONObject run, String events) {
        // The string must be a JSON array whose elements are themselves event arrays.
        run.put("events", JSONArray.parseArray(events));
    }

    private static String data(String out) {
        return out.substring(out.indexOf("== data"), out.indexOf("== store"));
    }

    @Test
    void requestIsFilledInTwoStepsAndSubmittedToTheList() {
        String out = HostRuns.run("bill_tripreqinter_mob");
        assertTrue(out.contains("message: 已添加2条行程。"));
        // The multi-city page is given the date, city name and city id to start from, along with
        // the date range setting.
        assertTrue(out.contains("show form: er_trip_multicitychoose ADDNEW {date=Tue Dec 22 00:00:00 UTC 2026, cityName=Beijing, tripdateselectrange=1, cityId=2}"));
        assertTrue(out.contains("operation submit done"));
        // After the submit, the list form opens under the request form with an app id.
        assertTrue(out.contains("show form: er_tripreqbill_inter_moblist ADDNEW {appId=18XD+/5EDN8X} of er_tripreqbill_inter"));
        assertTrue(out.contains("control steptitle: {text=2/2 行程信息}"));
        assertTrue(out.contains("control triptitle: {text=行程（3段，共7天）}"));
        // minDate is built from LocalDate.now() when the test runs, so start dates before today
        // are blocked.
        assertTrue(out.contains("control startdatemob: {minDate=" + java.time.LocalDate.now() + ", mustInput=true, isStartDate=true}"));
        assertTrue(out.contains("Beijing - Tianjin (12-22 ~ 12-23)"));
        String data = data(out);
        // After the submit, the header holds billstatus B and amount 600.
        assertTrue(HostRuns.hasLine(data, "", "writebillmode=2", "applier=#7(Li)", "tel=138", "org=#12(Finance dept)",
                "amount=600", "billstatus=B"));
        assertTrue(HostRuns.hasLine(data, "tripentry[0] ", "tripday=3", "startdate=2026-12-20", "toadm=#2(Beijing)"));
        // The third trip leaves from Tianjin on 12-23, where the second trip ended, matching the
        // Beijing - Tianjin (12-22 ~ 12-23) line.
        assertTrue(HostRuns.hasLine(data, "tripentry[2] ", "from=#4(Tianjin)", "to=#3(Shenzhen)", "startdate=2026-12-23"));
        assertTrue(HostRuns.hasLine(data, "tripentry[2].travelers[1] ", "fbasedataid=#9(Zhou)"));
    }

    @Test
    void missingBasicsStopTheStepAndAForeignCostCompanyStopsTheSubmit() {
        // Missing basic fields stop the move to step 2. The submit is then cancelled by the cost
        // company check, so the list never opens.
        String out = HostRuns.run("bill_tripreqinter_mob_missing");
        assertTrue(out.contains("tip: 请按要求填写\"业务小项\"、\"同行人\"、\"出差事由\"。"));
        assertFalse(out.contains("control steptitle: {text=2/2"));
        assertTrue(out.contains("error: 第1行费用明细：费用承担部门不属于费用承担公司。"));
        assertTrue(out.contains("operation submit cancelled"));
        assertFalse(out.contains("moblist"));
        assertTrue(HostRuns.hasLine(data(out), "", "costdept=#12(Finance dept)"));
    }

    @Test
    void pickedApplierComesWithTheDepartmentPickedForHim() {
        String out = HostRuns.run("bill_tripreqinter_mob", r -> {
            JSONObject db = r.getJSONObject("db");
            // Adds IT dept 13 and gives user 9 a main job in department 12 and a part-time job in
            // department 13 as Architect.
            db.getJSONArray("bos_org").add(JSONObject.parseObject("{\"id\": 13, \"name\": \"IT dept\", \"orgpattern\": 3, \"parent\": 10}"));
            db.getJSONArray("bos_user").getJSONObject(1).put("entryentity", JSONArray.parseArray(
                    "[{\"id\": 91, \"dpt\": 12, \"position\": \"Engineer\"}, {\"id\": 92, \"dpt\": 13, \"position\": \"Architect\", \"ispartjob\": true}]"));
            // The applier picker returns user 9 with department 13, and pre goes back to step 1.
            events(r, "[[\"closed\", \"er_applier_choose_applier\", [{\"id\": 9, \"dptId\": 13}]], [\"click\", \"pre\"]]");
        });
        // The picked department 13 is used over the main job's 12, and the position comes from the
        // job in that department.
        assertTrue(HostRuns.hasLine(data(out), "", "applier=#9(Zhou)", "org=#13(IT dept)", "costdept=#13(IT dept)",
                "applierpositionstr=Architect", "tel=139"));
        assertTrue(out.contains("control steptitle: {text=1/2 基本信息}"));
    }

    @Test
    void pickersOpenInsteadOfThePlainLookups() {
        String out = HostRuns.run("bill_tripreqinter_mob", r -> events(r,
                "[[\"f7\", \"applier\"], [\"f7\", \"multitravelers\"]]"));
        assertTrue(out.contains("f7 applier cancelled"));
        assertTrue(out.contains("f7 multitravelers cancelled"));
        // The applier picker is single select with the current applier 7 ticked. The travelers
        // picker is multi select, users only, with nothing ticked.
        assertTrue(out.contains("show form: er_traveluserlist ADDNEW {isMulti=false, org=12, company=10, userOnly=false, initOrgId=12, selected=[7]}"));
        assertTrue(out.contains("show form: er_traveluserlist ADDNEW {isMulti=true, org=12, company=10, userOnly=true, initOrgId=12, selected=[]}"));
    }

    @Test
    void switchingTheBillCurrencyPutsEveryRowBackInIt() {
        String out = HostRuns.run("bill_tripreqinter_mob", r -> {
            r.getJSONObject("db").getJSONArray("bd_currency").add(JSONObject.parseObject("{\"id\": 2, \"name\": \"USD\"}"));
            // After a row is given rate 7 and amount 10, switching the bill currency to #2 puts
            // the row in USD at rate 1.
            events(r, "[[\"addRow\", \"entryentity\"], [\"setValue\", \"exchangerate\", 7, 0, 0],"
                    + " [\"setValue\", \"orientryamount\", 10, 0, 0], [\"setValue\", \"currency\", 2]]");
        });
        assertTrue(HostRuns.hasLine(data(out), "tripentry[0].entryentity[0] ", "entrycurrency=#2(USD)", "exchangerate=1"));
    }

    @Test
    void rowAmountUsesTheRateOfItsOwnRow() {
        String out = HostRuns.run("bill_tripreqinter_mob", r -> {
            // Adds a second trip and gives its row rate 7, then focuses trip 0 and sets 20 with
            // the last index 1. Worked: 20 × 7 = 140 uses trip 1's rate, not the focused trip's.
            events(r, "[[\"addRow\", \"tripentry\"], [\"rowClick\", \"tripentry\", 1], [\"addRow\", \"entryentity\"],"
                    + " [\"setValue\", \"exchangerate\", 7, 0, 1], [\"rowClick\", \"tripentry\", 0],"
                    + " [\"setValue\", \"orientryamount\", 20, 0, 1]]");
        });
        assertTrue(HostRuns.hasLine(data(out), "tripentry[1].entryentity[0] ", "exchangerate=7", "entryamount=140"), out);
    }

    @Test
    void approvedTripOfAChangeStaysWhenAnotherRowHasFocus() {
        String out = HostRuns.run("bill_tripreqinter_mob", r -> {
            // A change bill (biztype 2) whose first trip has a sourcetripid, next to a second trip
            // without one.
            r.put("data", JSONObject.parseObject("{\"biztype\": \"2\", \"currency\": 1, \"tripentry\": ["
                    + "{\"id\": 601, \"sourcetripid\": 501}, {\"id\": 602}]}"));
            // Deleting row 0 while row 1 has focus is still checked against row 0, so it is
            // refused and id 601 remains.
            events(r, "[[\"rowClick\", \"tripentry\", 1], [\"deleteRow\", \"tripentry\", 0]]");
        });
        assertTrue(out.contains("message: 本次变更新增行程才能删除，已审批行程请在审批通过状态下取消。"), out);
        assertTrue(data(out).contains("id=601"), out);
    }
}
