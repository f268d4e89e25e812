/*
 * Checks the mobile daily loan bill in the daily_loan_mob scenario. For a loan pushed from an
 * apply bill, deleting expense rows asks first and the last row cannot be deleted. Such a loan
 * also gets a due date, currency settings and a payee amount. A hand-entered loan deletes without
 * asking. The events run in order, and the asserted output keeps that order.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ERDailyloanMobileBillTest {

    /**
     * Returns the expense rows of the form data, which tests edit before the run.
     */
    private static JSONArray expenseRows(JSONObject run) {
        return run.getJSONObject("data").getJSONArray("expenseentryentity");
    }

    @Test
    void pushedLoanAsksBeforeDeletingAndKeepsItsLastRow() {
        String out = HostRuns.run("daily_loan_mob");
        // The first delete waits on the confirm and is cancelled. The "Yes" answer then deletes
        // the row. A second delete hits the last row, which gets a tip and is cancelled before
        // submit.
        assertTrue(out.contains("confirm: 费用申请下推的借款单，删除分录后不能再新增分录，请确认是否需要删除？ [deleteExpenseEntry]\n"
                + "operation deleteexpeentry cancelled\noperation deleteexpeentry done\n"
                + "tip: 关联生成的借款单最后一条分录不可删除。\noperation deleteexpeentry cancelled\noperation submit done\n"
                + "show form: er_dlbill_mobtemplate ADDNEW {need_refresh=Y} of er_dailyloanbill"), out);
        // The row left is the one linked to source bill 31.
        assertTrue(out.contains("expenseentryentity[0] id=900000002, seq=1, sourcebillid=31"), out);
        assertFalse(out.contains("expenseentryentity[1]"), out);
        assertTrue(out.contains("ismultireimburser=true"), out);
        assertTrue(out.contains("repaymentdate=2026-04-16"), out);
        assertTrue(out.contains("approveamount=900"), out);
        assertTrue(out.contains("iscurrency=true"), out);
        assertTrue(out.contains("receiveamount=900"), out);
    }

    @Test
    void answeringNoKeepsBothRows() {
        // The third event is the answer to the confirm; No keeps both rows.
        String out = HostRuns.run("daily_loan_mob", r -> r.getJSONArray("events").getJSONArray(2).set(2, "No"));
        assertTrue(out.contains("expenseentryentity[1]"), out);
    }

    @Test
    void tripRequestLoansGetTheirOwnWarning() {
        // A row from a global trip request gives a trip-specific warning instead of the apply one.
        String out = HostRuns.run("daily_loan_mob", r -> expenseRows(r).getJSONObject(1).put("sourcebilltype", "er_tripreqbill_inter"));
        assertTrue(out.contains("confirm: 全球出差申请下推的借款单"), out);
    }

    @Test
    void handEnteredLoanDeletesWithoutAskingAndGetsNoDueDate() {
        String out = HostRuns.run("daily_loan_mob", r -> {
            // Without the pushed flag and source ids, the loan counts as hand-entered.
            r.remove("pushed");
            for (int i = 0; i < 2; i++) {
                expenseRows(r).getJSONObject(i).remove("sourcebillid");
            }
        });
        assertFalse(out.contains("confirm:"), out);
        assertFalse(out.contains("expenseentryentity[0]"), out);
        assertFalse(out.contains("repaymentdate=2026"), out);
        assertFalse(out.contains("iscurrency=true"), out);
    }

    @Test
    void clearingTheApplierKeepsThePayeeRowAndItsAmount() {
        String out = HostRuns.run("daily_loan_mob", r -> {
            // The applier starts as 7 and is then cleared by the setValue event.
            r.getJSONObject("data").put("applier", 7);
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"applier\", null]]"));
        });
        assertTrue(HostRuns.hasLine(out, "accountentry[0] ", "payername=Ann", "receiveamount=900"), out);
    }

    @Test
    void userWithoutPersonalSettingIsNoMultiReimburser() {
        // Without the personal setting table, ismultireimburser is not set to true.
        String out = HostRuns.run("daily_loan_mob", r -> r.getJSONObject("db").remove("er_trippersonalsetting"));
        assertFalse(out.contains("ismultireimburser=true"), out);
    }
}
