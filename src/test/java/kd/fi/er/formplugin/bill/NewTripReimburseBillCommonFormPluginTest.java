/*
 * Drives the new trip reimbursement form through scenario runs and checks the printed model. The
 * default run fills defaults and recomputes trip, loan and payable amounts. It then changes the
 * applier to user 9, who brings his department, phone and payee account, and saves. Further runs
 * edit the scenario JSON to test a picker closed without a choice, an applier whose department
 * lies in a company with another base currency (asked first, then Yes or No), a cost company that
 * cannot be emptied, a reopened saved bill, a copy, a submitted bill, and the credit level.
 */
package kd.fi.er.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class NewTripReimburseBillCommonFormPluginTest {

    /**
     * Adds company 11 with base currency 2 and department 14 under it, then moves the first post
     * of the second bos_user entry to department 14. The later assertions expect cost department
     * 14 for user 9, so that entry is user 9 and choosing him changes the base currency.
     */
    private static void applierInAnotherCurrency(JSONObject r) {
        r.getJSONObject("db").getJSONArray("bos_org").add(JSONObject.parseObject(
                "{\"id\": 11, \"name\": \"HK Co\", \"orgpattern\": 1, \"basecurrency\": 2}"));
        r.getJSONObject("db").getJSONArray("bos_org").add(JSONObject.parseObject(
                "{\"id\": 14, \"name\": \"HK sales\", \"orgpattern\": 3, \"parent\": 11}"));
        r.getJSONObject("db").getJSONArray("bos_user").getJSONObject(1).getJSONArray("entryentity").getJSONObject(0).put("dpt", 14);
    }

    @Test
    void newBillTakesDefaultsRecomputesAmountsAndChangesApplier() {
        String out = HostRuns.run("bill_newtripreim");
        // the USD row takes the rate and its amount and approved amount in CNY
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[1] ", "entrycurrency=#2(USD)", "exchangerate=7.1", "entryamount=2130",
                "entryappamount=2130"), out);
        // The trip total is the 500 row plus the 2130 converted USD row.
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "tripamount=2630"), out);
        // one loan left: 200 cleared, 500 + 2130 - 200 to pay
        assertTrue(out.contains("checkloanamount=200") && out.contains("encashamount=2430"), out);
        // The label shows encashamount 2430 with a thousands separator and two decimals.
        assertTrue(out.contains("control totalencashamountlabel: {text=2,430.00}"), out);
        assertTrue(out.contains("description=Airfare"), out);
        // the new applier brings his department, company and default payee account to the rows
        assertTrue(out.contains("applier=#9(Zhou)") && out.contains("costdept=#13(IT dept)") && out.contains("tel=139"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "travelcostdept=#13(IT dept)"), out);
        assertTrue(HostRuns.hasLine(out, "accountentry[0] ", "payer=#9(Zhou)", "payeraccount=6225001",
                "payerbank=#5(CMB Shenzhen)", "paymode=#1(Bank transfer)"), out);
        assertTrue(out.contains("operation save done") && out.contains("insert er_newtripreimbill #100001"), out);
    }

    @Test
    void closedApplierPickerWithoutChoiceChangesNothing() {
        // In this scenario the picker closes with no selection: applier 7 and department 12 stay,
        // and no confirmation is asked.
        String out = HostRuns.run("bill_newtripreim_nopick");
        assertTrue(out.contains("applier=#7(Li)") && out.contains("costdept=#12(Finance dept)"), out);
        assertFalse(out.contains("confirm:"), out);
    }

    @Test
    void applierInAnotherBaseCurrencyIsTakenOnlyAfterConfirmation() {
        // The three runs share the setup and differ only in events. Closing the picker alone stops
        // at the question, adding Yes applies the change, and adding No keeps the old applier.
        String asked = HostRuns.run("bill_newtripreim", r -> {
            applierInAnotherCurrency(r);
            r.put("events", JSONArray.parseArray("[[\"closed\", \"er_changeapplier\", {\"listSelectedRows\": [9]}]]"));
        });
        assertTrue(asked.contains("confirm: 变更申请人将导致本位币改变，已填写信息将清空。是否确认切换？ [er_changeapplier]"), asked);
        // While the question is unanswered the applier is unchanged.
        assertTrue(asked.contains("applier=#7(Li)"), asked);
        String confirmed = HostRuns.run("bill_newtripreim", r -> {
            applierInAnotherCurrency(r);
            r.put("events", JSONArray.parseArray("[[\"closed\", \"er_changeapplier\", {\"listSelectedRows\": [9]}],"
                    + " [\"confirm\", \"er_changeapplier\", \"Yes\"]]"));
        });
        // After Yes, the new applier's company sets the currency (2), the cost department (14) and
        // the paying company (11).
        assertTrue(confirmed.contains("applier=#9(Zhou)") && confirmed.contains("currency=#2(USD)")
                && confirmed.contains("costdept=#14(HK sales)") && confirmed.contains("paycompany=#11(HK Co)"), confirmed);
        String refused = HostRuns.run("bill_newtripreim", r -> {
            applierInAnotherCurrency(r);
            r.put("events", JSONArray.parseArray("[[\"closed\", \"er_changeapplier\", {\"listSelectedRows\": [9]}],"
                    + " [\"confirm\", \"er_changeapplier\", \"No\"]]"));
        });
        assertTrue(refused.contains("applier=#7(Li)"), refused);
    }

    @Test
    void costCompanyCannotBeEmptied() {
        // Setting costcompany to null is undone, so cost company 10 remains.
        String out = HostRuns.run("bill_newtripreim", r -> r.put("events", JSONArray.parseArray("[[\"setValue\", \"costcompany\", null]]")));
        assertTrue(out.contains("costcompany=#10(Shenzhen Co)"), out);
    }

    @Test
    void savedBillWithoutPayingCompanyGetsOneAndCopyDropsLoans() {
        // a saved bill (status A) opened again takes its paying company from its cost company
        String saved = HostRuns.run("bill_newtripreim", r -> {
            // Turns the run into reopening a stored bill: EDIT status with pkId 50, and the bill
            // placed in er_newtripreimbill under id 50. The in-memory data is removed so the form
            // must load it, and the events are cleared.
            r.put("status", "EDIT");
            r.put("pkId", 50);
            JSONObject bill = r.getJSONObject("data");
            bill.put("id", 50);
            bill.put("billstatus", "A");
            bill.put("applier", 7);
            bill.put("company", 10);
            bill.put("costcompany", 10);
            bill.put("currency", 1);
            r.getJSONObject("db").put("er_newtripreimbill", new JSONArray().fluentAdd(bill));
            r.remove("data");
            r.put("events", new JSONArray());
        });
        assertTrue(saved.contains("paycompany=#10(Shenzhen Co)"), saved);
        // Copy case: with params iscopy true, the copied bill must lose its loan-clearing rows and
        // its sourcebillid.
        String copied = HostRuns.run("bill_newtripreim", r -> {
            r.getJSONObject("data").put("billstatus", "A");
            r.getJSONObject("data").put("sourcebillid", "31");
            r.put("params", JSONObject.parseObject("{\"iscopy\": true}"));
            r.put("events", new JSONArray());
        });
        assertFalse(copied.contains("clearloanentry[0]"), copied);
        assertFalse(copied.contains("sourcebillid=31"), copied);
        // In status B, deleting loan row 0 is refused with a tip.
        String submitted = HostRuns.run("bill_newtripreim", r -> {
            r.getJSONObject("data").put("billstatus", "B");
            r.put("events", JSONArray.parseArray("[[\"deleteRow\", \"clearloanentry\", 0]]"));
        });
        assertTrue(submitted.contains("tip: 单据当前状态不允许删除冲借款。"), submitted);
    }

    @Test
    void creditLevelHiddenForTheFirstApplierShowsForANewApplierWhoHasOne() {
        // Only user 9 has a credit record (level AA). Because the default events switch the
        // applier to user 9, creditlevel becomes visible and shows AA.
        String out = HostRuns.run("bill_newtripreim", r -> r.getJSONObject("db").put("er_reimbursercredit",
                JSONArray.parseArray("[{\"id\": 1, \"user\": 9, \"level\": \"AA\"}]")));
        assertTrue(out.contains("control creditlevel: {visible=true, text=AA}"), out);
    }
}
