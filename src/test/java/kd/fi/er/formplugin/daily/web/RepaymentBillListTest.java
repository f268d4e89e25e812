/*
 * Tests how the repayment bill list links receipt bills to a repayment bill. The bar_selrec item
 * opens a receipt picker for the single selected bill. The picker's close result relinks receipts,
 * updates the received totals and status, and pushes the picked loans. In the default scenario,
 * the third element of the second event holds the picked receipt ids, and tests rewrite it to
 * cover full, empty and unchanged picks. Other tests cover refusals before the picker opens and
 * the view opened from a report.
 */
package kd.fi.er.formplugin.daily.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class RepaymentBillListTest {

    private static JSONObject bill(JSONObject run) {
        // Returns the first stored repayment bill so a test can change its fields before the run.
        return run.getJSONObject("db").getJSONArray("er_repaymentbill").getJSONObject(0);
    }

    private static void onlyAssociate(JSONObject run) {
        // Replaces every event with the single association click, so the run ends at the picker or
        // at a refusal tip.
        run.put("events", JSONArray.parseArray("[[\"itemClick\", \"bar_selrec\"]]"));
    }

    @Test
    void associatesReceiptsAndPushesPickedLoans() {
        String out = HostRuns.run("daily_repayment_list");
        assertTrue(out.contains("show form: er_botp_repay_rec ADDNEW {selType=list, repaymentbillId=5}"), out);
        // The default picks split the totals into 400 received and 100 not received.
        assertTrue(out.contains("totalactrecamt=400, totalnotactrecamt=100"), out);
        // The unlink of receipt #20 must come directly before the link of #22.
        assertTrue(out.contains("unlink er_repaymentbill #5 -> cas_recbill #20\nlink er_repaymentbill #5 -> cas_recbill #22"), out);
        // Each picked loan is pushed with its own approved amount and bill number.
        assertTrue(out.contains("approveamount=800 loanbillno=LN-001"), out);
        assertTrue(out.contains("approveamount=300 loanbillno=LN-002"), out);
    }

    @Test
    void aNewReceiptRowGetsAnIdOfItsOwn() {
        String out = HostRuns.run("daily_repayment_list_rows");
        // The existing receipt row keeps id 82. The new row gets the printed id 900000001, not a
        // copy of 82.
        assertTrue(out.contains("recentry=[{id=82, seq=0, actrecamt=70,") && out.contains("{id=900000001, seq=0, actrecamt=80,"), out);
    }

    @Test
    void receiptsCoveringTheRepaymentSettleIt() {
        // Picking 20, 21 and 22 settles the bill to status G. Picking none leaves it at E and
        // clears buildrelationway to blank.
        String out = HostRuns.run("daily_repayment_list", r -> r.getJSONArray("events").getJSONArray(1)
                .getJSONObject(2).put("ids", JSONArray.parseArray("[20, 21, 22]")));
        assertTrue(out.contains("billstatus=G"), out);
        String none = HostRuns.run("daily_repayment_list", r -> r.getJSONArray("events").getJSONArray(1)
                .getJSONObject(2).put("ids", new JSONArray()));
        assertTrue(none.contains("billstatus=E"), none);
        assertTrue(none.contains("buildrelationway= ,"), none);
    }

    @Test
    void sameReceiptsChangeNothing() {
        // Picking 20 and 21 again must issue no update of the bill and no list refresh.
        String out = HostRuns.run("daily_repayment_list", r -> r.getJSONArray("events").getJSONArray(1)
                .getJSONObject(2).put("ids", JSONArray.parseArray("[20, 21]")));
        assertFalse(out.contains("update er_repaymentbill"), out);
        assertFalse(out.contains("operation refresh"), out);
    }

    @Test
    void associationIsRefusedForNoneOrSeveralBillsOrWithoutPermission() {
        // Each refusal ends in a tip: nothing selected, two bills selected, or no perm_userorg
        // record.
        assertTrue(HostRuns.run("daily_repayment_list", r -> {
            r.remove("listSelected");
            onlyAssociate(r);
        }).contains("tip: 请选择要执行的数据。"));
        assertTrue(HostRuns.run("daily_repayment_list", r -> {
            r.put("listSelected", JSONArray.parseArray("[5, 6]"));
            onlyAssociate(r);
        }).contains("tip: 不支持批量关联收款单。"));
        assertTrue(HostRuns.run("daily_repayment_list", r -> {
            r.getJSONObject("db").remove("perm_userorg");
            onlyAssociate(r);
        }).contains("tip: 您没有关联收款的权限，请联络管理员。"));
    }

    @Test
    void pushedOrFormLinkedOrDisallowedBillsOpenNoPicker() {
        // buildrelationway 1 gets the already-pushed tip. A botp_link row from receipt 20 to
        // repayment 5 gets the already-linked-in-form tip. For status D, the check is only that no
        // picker opens.
        String pushed = HostRuns.run("daily_repayment_list", r -> {
            bill(r).put("buildrelationway", "1");
            onlyAssociate(r);
        });
        assertTrue(pushed.contains("tip: 单据已下推收款单，无法关联收款。"), pushed);
        String linked = HostRuns.run("daily_repayment_list", r -> {
            r.getJSONObject("db").put("botp_link", JSONArray.parseArray(
                    "[{\"sbill\": \"cas_recbill\", \"sbillid\": 20, \"tbill\": \"er_repaymentbill\", \"tbillid\": 5}]"));
            onlyAssociate(r);
        });
        assertTrue(linked.contains("tip: 已通过表单内关联收款分录的增行操作关联收款"), linked);
        String rejected = HostRuns.run("daily_repayment_list", r -> {
            bill(r).put("billstatus", "D");
            onlyAssociate(r);
        });
        assertFalse(rejected.contains("show form"), rejected);
    }

    @Test
    void openedFromAReportHidesFilterAndToolbar() {
        // The fromReport param, with no events, hides the filter container and the toolbar.
        String out = HostRuns.run("daily_repayment_list", r -> {
            r.put("params", JSONObject.parseObject("{\"fromReport\": true}"));
            r.remove("events");
        });
        assertTrue(out.contains("control filtercontainerap: {visible=false}"), out);
        assertTrue(out.contains("control toolbarap: {visible=false}"), out);
    }
}
