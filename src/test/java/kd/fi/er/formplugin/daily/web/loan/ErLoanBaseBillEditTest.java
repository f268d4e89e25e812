/*
 * Tests the loan bill edit plugin on the daily_loanbill_edit scenario. A new loan gets its payee
 * row, totals label, approved amount and repayment date. Approving in the shared service centre
 * recomputes an expense row's original amount. A loan pushed from an expense request guards its
 * expense rows on delete, and a settled loan keeps its stored totals on save.
 */
package kd.fi.er.formplugin.daily.web.loan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ErLoanBaseBillEditTest {

    private static JSONArray expenseRows(JSONObject run) {
        // Returns the bill's expense rows so a test can edit them before the run.
        return run.getJSONObject("data").getJSONArray("expenseentryentity");
    }

    @Test
    void newLoanGetsPayeeTotalsLabelAndDueDate() {
        String out = HostRuns.run("daily_loanbill_edit");
        assertTrue(out.contains("control totalencashamountlabel: {text=¥1,000.00}"), out);
        assertTrue(out.contains("approveamount=1000, repaymentdate=2026-06-09"), out);
        // Cuts out the text from payee row 0 up to the first expense row, so the checks read only
        // payee lines.
        String payee = out.substring(out.indexOf("accountentry[0]"), out.indexOf("expenseentryentity[0]"));
        for (String value : new String[]{"payeraccount=6222020200112233", "payer=#70(Ann)", "receiveamount=1000"}) {
            assertTrue(payee.contains(value), out);
        }
        // Expense row 0 carries 700 in the currency amount against 100 as the original amount,
        // which implies a rate of 7.
        assertTrue(out.contains("currexpenseamount=700, expeapprovecurramount=700, expeapproveamount=100"), out);
    }

    @Test
    void sharedServiceCentreApprovalRecomputesTheOriginalAmount() {
        // With the scenario's params, setting 350 on row 0 gives 350 / 7 = 50 as the original
        // amount. The label drops from 1000 to 650 (1000 − 700 + 350). Without params, the
        // original stays 100.
        String ssc = HostRuns.run("daily_loanbill_edit", r -> r.getJSONArray("events").add(JSONArray.parseArray("[\"setValue\", \"expeapprovecurramount\", 350, 0]")));
        assertTrue(ssc.contains("expeapprovecurramount=350, expeapproveamount=50"), ssc);
        assertTrue(ssc.contains("control totalencashamountlabel: {text=¥650.00}"), ssc);
        String plain = HostRuns.run("daily_loanbill_edit", r -> {
            r.remove("params");
            r.getJSONArray("events").add(JSONArray.parseArray("[\"setValue\", \"expeapprovecurramount\", 350, 0]"));
        });
        assertTrue(plain.contains("expeapprovecurramount=350, expeapproveamount=100"), plain);
    }

    @Test
    void pushedLoanGuardsItsExpenseRows() {
        // Giving both expense rows a source bill id marks them as pushed. The first delete asks
        // for confirmation and is cancelled meanwhile. Yes deletes one row. The next delete of the
        // last row is refused with a message. The copy button is hidden and only row 0 is left.
        String out = HostRuns.run("daily_loanbill_edit", r -> {
            for (int i = 0; i < 2; i++) {
                expenseRows(r).getJSONObject(i).put("sourcebillid", 31);
            }
            r.put("events", JSONArray.parseArray("[[\"operate\", \"deleteexpeentry\"], [\"confirm\", \"deleteExpenseEntry\", \"Yes\"],"
                    + " [\"operate\", \"deleteexpeentry\"]]"));
        });
        assertTrue(out.contains("confirm: 费用申请下推的借款单，删除分录后不能再新增分录，请确认是否需要删除？ [deleteExpenseEntry]\n"
                + "operation deleteexpeentry cancelled\noperation deleteexpeentry done\n"
                + "message: 关联生成的借款单最后一条分录不可删除。\noperation deleteexpeentry cancelled"), out);
        assertTrue(out.contains("control bar_copyentry: {visible=false}"), out);
        assertFalse(out.contains("expenseentryentity[1]"), out);
    }

    @Test
    void settledLoanKeepsItsStoredTotalsOnSave() {
        String out = HostRuns.run("daily_loanbill_edit", r -> {
            // Status G with a stored approved amount of 123: saving must keep 123 instead of
            // recomputing it.
            r.getJSONObject("data").put("billstatus", "G");
            r.getJSONObject("data").put("approveamount", 123);
            r.put("events", JSONArray.parseArray("[[\"operate\", \"save\"]]"));
        });
        assertTrue(out.contains("approveamount=123"), out);
    }

    @Test
    void applierWithoutPayeeAccountGetsANamedRowOnly() {
        // Without er_payeer records, row 0 is still created, but it holds only the applier's name
        // and no account.
        String out = HostRuns.run("daily_loanbill_edit", r -> r.getJSONObject("db").remove("er_payeer"));
        assertTrue(out.contains("accountentry[0]"), out);
        assertTrue(out.contains("payername=Ann"), out);
        assertFalse(out.contains("payeraccount=6222"), out);
    }
}
