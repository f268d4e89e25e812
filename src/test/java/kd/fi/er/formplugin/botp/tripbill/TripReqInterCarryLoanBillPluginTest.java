/*
 * Pushes trip requests to reimbursements through HostRuns' tripreq_to_reim scenario and checks the
 * loan clearing rows written onto each target bill. Each test edits the run's JSON (variables,
 * events or loan rows) before the run and then searches the printed output. The second target bill
 * is found by slicing the output from its billno=CC-52 line.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripReqInterCarryLoanBillPluginTest {

    @Test
    void paidLoansRaisedFromTheRequestsAreClearedInFull() {
        String out = HostRuns.run("tripreq_to_reim");
        assertTrue(HostRuns.hasLine(out, "clearloanentry[0] ", "seq=1", "loanclearamount=300", "loanaccbalanceamount=300",
                "sourceentrycostdept=#12(Finance dept)", "loancurrency=#1(CNY)", "loanbillno=JK-61", "loandescription=Beijing trip",
                "loanbizdate=2026-10-01", "loanbillid=61", "loanclearoriamount=300", "srcbilltype=er_dailyloanbill",
                "reqaccountentryid=611"), out);
        // The link sub-row points at the same loan row 611 and loan bill 61 that the clearing row
        // above names through reqaccountentryid and loanbillid.
        assertTrue(HostRuns.hasLine(out, "clearloanentry[0].clearloanentry_lk[0] ", "seq=1", "clearloanentry_lk_sid=611",
                "clearloanentry_lk_sbillid=61"), out);
        assertTrue(out.contains("billno=CC-52"), out);
        String second = out.substring(out.indexOf("billno=CC-52"));
        // loan 62 is not paid yet and loan row 612 has nothing left: only JK-63 is cleared on the second bill
        assertTrue(HostRuns.hasLine(second, "clearloanentry[0] ", "seq=1", "loanclearamount=80", "loanbillno=JK-63"), second);
        // Checked over the whole output, so neither bill may pick up row 612 or JK-62, and no bill
        // may get a second clearing row.
        assertFalse(out.contains("reqaccountentryid=612") || out.contains("JK-62") || out.contains("clearloanentry[1]"), out);
    }

    @Test
    void mobilePushCarriesNoLoans() {
        // With ismobilepush set to TRUE, no clearing row appears on any target bill.
        String out = HostRuns.run("tripreq_to_reim", r -> r.put("variables", new JSONObject().fluentPut("ismobilepush", "TRUE")));
        assertFalse(out.contains("clearloanentry["), out);
    }

    @Test
    void loansOfRequestsNotPushedAreLeftAlone() {
        // Pushing request 52 alone leaves out JK-61, the loan cleared from request 51's bill
        // above, while JK-63 is still cleared.
        String out = HostRuns.run("tripreq_to_reim", r -> r.put("events", JSONArray.parseArray("[[\"push\", [52]]]")));
        assertFalse(out.contains("JK-61"), out);
        assertTrue(out.contains("loanbillno=JK-63"), out);
    }

    @Test
    void loanRowAlreadyClearedOnTheBillIsNotAddedTwice() {
        String out = HostRuns.run("tripreq_to_reim", r -> {
            JSONArray loans = r.getJSONObject("db").getJSONArray("er_dailyloanbill");
            // a second loan bill carrying the same row id as JK-61's open row
            loans.add(JSONObject.parseObject("{\"id\": 64, \"billno\": \"JK-64\", \"billstatus\": \"G\", \"expenseentryentity\":"
                    + " [{\"id\": 611, \"sourcebillid\": 51, \"orgiexpebalanceamount\": 50}]}"));
        });
        // JK-64's row reuses id 611, which is already cleared from JK-61, so JK-64 never shows in
        // the output.
        assertFalse(out.contains("JK-64"), out);
    }
}
