/*
 * Checks the push from a daily loan bill to a reimbursement bill. Each test runs the
 * dailyloan_to_reim scenario through HostRuns and asserts on the text it prints. Some tests first
 * edit the scenario JSON in a lambda: its db tables, its botp_link rows or its events. Write-off
 * rows come from the apply bills that botp_link places upstream of the loan. HostRuns.hasLine
 * looks for one output line with the given prefix and every listed field.
 */
package kd.fi.er.formplugin.daily.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class DailyLoanToReimBotpPluginTest {

    @Test
    void openApplyBalancesBehindTheLoanBecomeWriteOffRows() {
        // The default scenario has two upstream apply rows. Row 311 still has a balance, so it is
        // expected as write-off row 0; row 312 is used up.
        String out = HostRuns.run("dailyloan_to_reim");
        assertTrue(HostRuns.hasLine(out, "writeoffapply[0] ", "seq=1", "applyexchangerate=1", "applycostcompany=#10(Shenzhen Co)",
                "reimbursedamount=300", "datefield=2026-11-05", "reimbursedcurramount=300", "sourceapplybilltype=er_dailyapplybill",
                "orgfield=#12(Finance dept)", "applyperson=Li", "applybilldate=2026-11-02", "sourceapplybillid=31",
                "sourceapplyentryid=311"), out);
        assertTrue(HostRuns.hasLine(out, "writeoffapply[0].writeoffapply_lk[0] ", "seq=1", "writeoffapply_lk_sbillid=31",
                "writeoffapply_lk_sid=311"), out);
        // the used-up apply row 312 gets no write-off row
        assertFalse(out.contains("writeoffapply[1]"), out);
    }

    @Test
    void aLoanFromADailyAndAMarketApplyWritesOffBoth() {
        // The lambda receives the scenario JSON and changes it before the run.
        String out = HostRuns.run("dailyloan_to_reim", r -> {
            JSONObject db = r.getJSONObject("db");
            // The market apply row has amount 200, of which 50 is already reimbursed. The expected
            // write-off is therefore 200 - 50 = 150.
            db.put("ocmem_marketcost_apply", JSONArray.parseArray("[{\"id\": 51, \"billno\": \"MA-51\", \"payuser\": 7,"
                    + " \"billdate\": \"2026-11-03\", \"reason\": \"Expo\", \"currency\": 1, \"exchangerate\": 1,"
                    + " \"costdept\": 12, \"settleorgid\": 10, \"entryentity\": [{\"id\": 511, \"amount\": 200,"
                    + " \"localamount\": 200, \"linkreimamont\": 50, \"locallinkreimamont\": 50}]}]"));
            // This link puts market apply row 511 behind loan 41's expense row 412. Without it the
            // market apply would not count as upstream of the loan.
            db.getJSONArray("botp_link").add(JSONObject.parseObject("{\"sbill\": \"ocmem_marketcost_apply\", \"sentry\": \"entryentity\","
                    + " \"sbillid\": 51, \"sid\": 511, \"tbill\": \"er_dailyloanbill\", \"tentry\": \"expenseentryentity\","
                    + " \"tbillid\": 41, \"tid\": 412}"));
            // Only loan 41 is pushed, so all write-off rows in the output belong to it.
            r.put("events", JSONArray.parseArray("[[\"push\", [41]]]"));
        });
        assertTrue(HostRuns.hasLine(out, "writeoffapply[0] ", "sourceapplybilltype=er_dailyapplybill", "sourceapplyentryid=311",
                "reimbursedamount=300"), out);
        assertTrue(HostRuns.hasLine(out, "writeoffapply[1] ", "sourceapplybilltype=ocmem_marketcost_apply", "applybillno=MA-51",
                "sourceapplyentryid=511", "reimbursedamount=150"), out);
    }

    @Test
    void loanWhoseApplyBillsAreUsedUpIsNotPushed() {
        String out = HostRuns.run("dailyloan_to_reim");
        // The default run also pushes loan 43, whose upstream apply rows have no balance left. It
        // must be refused with this message rather than pushed without write-offs.
        assertTrue(out.contains("not pushed [43]: 借款单上游的申请单已经报完，不能再进行报销。"), out);
    }

    @Test
    void loanRaisedWithoutApplyBillIsPushedWithoutWriteOffs() {
        String out = HostRuns.run("dailyloan_to_reim", r -> {
            // With botp_link removed, neither loan has an upstream apply bill. Both loans must
            // then be pushed, with no refusals and no write-off rows.
            r.getJSONObject("db").remove("botp_link");
            r.put("events", JSONArray.parseArray("[[\"push\", [41, 43]]]"));
        });
        assertFalse(out.contains("not pushed") || out.contains("writeoffapply["), out);
        // The search starts at loan 43's bill number, so the loan write-off row is checked on that
        // bill and not on the first one.
        assertTrue(HostRuns.hasLine(out.substring(out.indexOf("billno=JK-43")), "writeoffmoney[0] ", "loanbillno=SQ-33",
                "loanamount=50"), out);
    }

    @Test
    void writeOffRowsGoOnlyToTheBillOfTheirOwnLoan() {
        String out = HostRuns.run("dailyloan_to_reim", r -> {
            JSONArray links = r.getJSONObject("db").getJSONArray("botp_link");
            // This makes the third link point at row 311, so both loans now reach the same apply
            // row.
            links.getJSONObject(2).put("sid", 311);
            // This sets the second apply bill's first row to a balance of 5.
            r.getJSONObject("db").getJSONArray("er_dailyapplybill").getJSONObject(1).getJSONArray("expenseentryentity")
                    .getJSONObject(0).put("orgiexpebalanceamount", 5);
            r.put("events", JSONArray.parseArray("[[\"push\", [41, 43]]]"));
        });
        // apply row 311 reaches the reimbursement of both loans: the later bill takes it
        String second = out.substring(out.indexOf("billno=JK-43"));
        assertTrue(second.contains("sourceapplyentryid=311"), second);
        assertFalse(out.substring(0, out.indexOf("billno=JK-43")).contains("writeoffapply[0]"), out);
    }
}
