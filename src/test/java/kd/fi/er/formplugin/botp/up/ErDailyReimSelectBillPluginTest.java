/*
 * Opens the select-bill form of a daily reimbursement and checks which open loan and trip-request
 * rows it offers, and what pressing OK returns to the parent. Rows are filtered by open balance,
 * by whether the reimbursement already holds them, by person or, with er.10.loandrawrange, by
 * organization, and by currency. When the parent is a public reimbursement pushed to payables, OK
 * is also checked against the one-loan rule and the status of the loan's pay bill before anything
 * is returned.
 */
package kd.fi.er.formplugin.botp.up;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ErDailyReimSelectBillPluginTest {

    @Test
    void openLoanAndTripRequestRowsArePickedForWriteOff() {
        String out = HostRuns.run("dailyreim_selectbill");
        // Returned rows are grouped by form and written as billid/entrykey#entryid, and the form
        // closes after the return.
        assertTrue(out.contains("returned: {er_tripreqbill=[51/tripentry#511], er_dailyloanbill=[61/expenseentryentity#3000000001]}\nclosed\n"), out);
        assertTrue(out.contains("entryentity[0] seq=1, reimburser=Wang, reason=Fair, orgibalanceamount=300, costdept=#12(Finance dept),"
                + " costcompany=#10(Shenzhen Co), exchangerate=1, balanceamount=300, oricurrency=#1(CNY), entryid=3000000001,"
                + " formtype=er_dailyloanbill, billid=61, entrykey=expenseentryentity"), out);
        // row 3000000002 is already on the reimbursement, 3000000003 has nothing left, JK-62 is another person's
        assertFalse(out.contains("3000000002") || out.contains("3000000003") || out.contains("JK-62") || out.contains("entryentity[2]"), out);
    }

    @Test
    void aTripOfSeveralTravelersNamesThemAll() {
        String out = HostRuns.run("dailyreim_selectbill_travelers");
        // The travelers are joined with commas in either order, so both orders pass, and the trip
        // still makes only one row.
        assertTrue(out.contains("reimburser=Ma,Niu,") || out.contains("reimburser=Niu,Ma,"), out);
        assertFalse(out.contains("entryentity[1]"), out);
    }

    @Test
    void loansOfTheApplyingOrganizationWhenTheDrawRangeIsTheOrganization() {
        String out = HostRuns.run("dailyreim_selectbill", r -> {
            // Draw range 2, together with moving JK-62 to org 12, offers JK-62 instead of JK-61
            // and the trip request CC-51.
            r.put("sysparams", new JSONObject().fluentPut("er.10.loandrawrange", "2"));
            r.getJSONObject("db").getJSONArray("er_dailyloanbill").getJSONObject(1).put("org", 12);
        });
        assertTrue(out.contains("billno=JK-62"), out);
        assertFalse(out.contains("billno=JK-61") || out.contains("CC-51"), out);
    }

    @Test
    void billsInAnotherCurrencyAreNotOffered() {
        // With currency 2 in the form params, no row is offered.
        String out = HostRuns.run("dailyreim_selectbill", r -> r.getJSONObject("params").put("currency", 2));
        assertFalse(out.contains("entryentity[0]"), out);
    }

    @Test
    void okWithoutSelectionOnlyCloses() {
        // Clicking OK with no row selected only closes the form.
        String out = HostRuns.run("dailyreim_selectbill", r -> r.put("events", JSONArray.parseArray("[[\"click\", \"btn_ok\"]]")));
        assertTrue(out.contains("closed"), out);
        assertFalse(out.contains("returned:"), out);
    }

    /**
     * Makes the parent a public reimbursement with push to payables switched on, and queues
     * selecting row 0 and then OK. The run must already hold a sysparams object, because
     * getJSONObject is followed by put.
     */
    private static void fromAPublicReimbursementPushedToPayables(JSONObject run) {
        run.put("parent", JSONObject.parseObject("{\"form\": \"er_publicreimbursebill\", \"data\": {}}"));
        run.getJSONObject("sysparams").put("er.10.isenablepushfinapbill", "true");
        run.put("events", JSONArray.parseArray("[[\"selectRows\", \"entryentity\", [0]], [\"click\", \"btn_ok\"]]"));
    }

    @Test
    void aSecondLoanOnAReimbursementPushedToPayablesIsRefused() {
        String out = HostRuns.run("dailyreim_selectbill", r -> {
            fromAPublicReimbursementPushedToPayables(r);
            // The parent already writes off JK-99, so taking JK-61 would put two loans on one
            // reimbursement.
            r.getJSONObject("parent").put("data", JSONObject.parseObject("{\"writeoffmoney\": [{\"loanbillnov1\": \"JK-99\"}]}"));
        });
        assertTrue(out.contains("tip: 下推财务应付单时一张报销单只能冲销一张借款单，当前涉及JK-61,JK-99。"), out);
        // The refusal shows as a tip, and the form neither returns rows nor closes.
        assertFalse(out.contains("returned:") || out.contains("closed"), out);
    }

    @Test
    void aLoanWhosePayBillIsNotPaidCannotBeWrittenOff() {
        String out = HostRuns.run("dailyreim_selectbill", r -> {
            fromAPublicReimbursementPushedToPayables(r);
            // Pay bill 201 is linked to loan 61 through botp_link, and with status C the write-off
            // is refused.
            r.getJSONObject("db").put("cas_paybill", JSONArray.parseArray("[{\"id\": 201, \"billno\": \"FK-201\", \"billstatus\": \"C\"}]"));
            r.getJSONObject("db").put("botp_link", JSONArray.parseArray(
                    "[{\"sbill\": \"er_dailyloanbill\", \"sbillid\": 61, \"tbill\": \"cas_paybill\", \"tbillid\": 201}]"));
        });
        assertTrue(out.contains("tip: 借款单JK-61的付款单FK-201尚未付款，不能核销。"), out);
        assertFalse(out.contains("returned:"), out);
    }

    @Test
    void aPaidLoanIsTakenUp() {
        String out = HostRuns.run("dailyreim_selectbill", r -> {
            fromAPublicReimbursementPushedToPayables(r);
            // The same link with status D lets the loan through.
            r.getJSONObject("db").put("cas_paybill", JSONArray.parseArray("[{\"id\": 201, \"billno\": \"FK-201\", \"billstatus\": \"D\"}]"));
            r.getJSONObject("db").put("botp_link", JSONArray.parseArray(
                    "[{\"sbill\": \"er_dailyloanbill\", \"sbillid\": 61, \"tbill\": \"cas_paybill\", \"tbillid\": 201}]"));
        });
        // Only the loan comes back; no trip-request row is returned for this parent.
        assertTrue(out.contains("returned: {er_dailyloanbill=[61/expenseentryentity#3000000001]}"), out);
    }
}
