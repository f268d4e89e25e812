/*
 * Drives the billingpool_list scenario through HostRuns, changing its JSON setup before each run,
 * and checks the printed trace of the list page. The checks cover opening new pools, pushing
 * selected pools to a daily reimbursement bill, single-pool unaudit, generic pools that need a
 * tree type, and hyperlinks that open linked forms. Each run is independent, so a test only sees
 * the fixture plus its own edits. Events are given as JSON arrays of an event name and its
 * arguments, and listSelected holds the pool ids picked in the list.
 */
package kd.fi.er.formplugin.billingpool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class BillingPoolListTest {

    /**
     * Replaces both the scripted events and the list selection, so a caller states clicks and
     * picked pool ids as JSON text; an empty selection is written "[]".
     */
    private static String run(String events, String selected) {
        return HostRuns.run("billingpool_list", r -> {
            r.put("events", JSON.parseArray(events));
            r.put("listSelected", JSON.parseArray(selected));
        });
    }

    /**
     * Returns a pool row from the fixture table er_billingpool by its position, so a test can edit
     * it before the run.
     */
    private static JSONObject pool(JSONObject run, int index) {
        return run.getJSONObject("db").getJSONArray("er_billingpool").getJSONObject(index);
    }

    @Test
    void theTreeListOpensNewPoolsPushesToReimbursementAndFollowsLinks() {
        String out = HostRuns.run("billingpool_list");
        assertTrue(out.contains("control treeview: {focused=11}"), out);
        assertTrue(out.contains("show form: er_billingpool ADDNEW billtype 901"), out);
        assertTrue(out.contains("show form: er_common_billingpool ADDNEW {actionType=addgeneric, billpooltype=11} billtype 902"), out);
        assertTrue(out.contains("success: 操作成功。"), out);
        assertTrue(out.contains("insert er_dailyreimbursebill #100001 [id=100001, iscurrency=false, applier=7"), out);
        // The trace is cut from the first expense row up to its first closing brace, so the
        // billingpool and amount checks apply to that row only and not to a later row that might
        // carry the same text.
        String firstRow = out.substring(out.indexOf("expenseentryentity=[{id=900000001"));
        firstRow = firstRow.substring(0, firstRow.indexOf('}') + 1);
        assertTrue(firstRow.contains(" billingpool=1,") && firstRow.contains(" expenseamount=120"), out);
        // Both view forms must appear on consecutive lines in this order, because the check
        // includes the newline between them.
        assertTrue(out.contains("show form: er_common_billingpool VIEW pk 2\nshow form: er_common_billingpool VIEW pk 3"), out);
        assertTrue(out.contains("show form: gl_voucher VIEW pk 801"), out);
        // the list shows the types under the picked tree node only
        assertFalse(out.contains("billno=BP-003"), out);
        assertTrue(out.contains("control flexpanel_treebtn: {visible=false}"), out);
    }

    @Test
    void poolsNotAuditedOrUsedUpAreNotPushed() {
        String out = HostRuns.run("billingpool_list", r -> {
            // Pool 0 gets no balance left and pool 1 gets status A, so both fail the push rule and
            // are named together in one tip.
            pool(r, 0).put("oribalanceamount", 0);
            pool(r, 1).put("billstatus", "A");
            r.put("events", JSON.parseArray("[[\"itemClick\",\"exectereimbursetask\"]]"));
        });
        assertTrue(out.contains("tip: 账单[BP-001,BP-002]不符合报销条件，可用金额需大于0且账单状态为审核通过或者报销中。"), out);
        assertFalse(out.contains("insert er_dailyreimbursebill"), out);
    }

    @Test
    void aPoolWithoutBusinessItemStopsThePush() {
        String out = run("[[\"itemClick\",\"exectereimbursetask\"]]", "[1, 3]");
        assertTrue(out.contains("tip: 账单[BP-003]未关联业务事项，请填充后再报销。"), out);
        assertFalse(out.contains("insert er_dailyreimbursebill"), out);
        // With an empty selection the push stops silently, with neither a tip nor a success
        // message.
        String none = run("[[\"itemClick\",\"exectereimbursetask\"]]", "[]");
        assertFalse(none.contains("tip:") || none.contains("success:"), none);
    }

    @Test
    void unauditTakesOneAuditedPoolOnly() {
        // Two pools selected are refused as a batch before any unaudit runs, while a single
        // reimbursing pool is refused and a single audited one goes through.
        String batch = run("[[\"itemClick\",\"tblunaudit\",\"unaudit\"]]", "[1, 3]");
        assertTrue(batch.contains("tip: 暂不支持批量反审核。"), batch);
        assertFalse(batch.contains("operation unaudit done"), batch);
        String reimbursing = run("[[\"itemClick\",\"tblunaudit\",\"unaudit\"]]", "[2]");
        assertTrue(reimbursing.contains("tip: 账单[BP-002]报销中，不能反审核。"), reimbursing);
        assertFalse(reimbursing.contains("operation unaudit done"), reimbursing);
        String audited = run("[[\"itemClick\",\"tblunaudit\",\"unaudit\"]]", "[3]");
        assertTrue(audited.contains("operation unaudit done"), audited);
    }

    @Test
    void aGenericPoolNeedsATypePickedInTheTree() {
        // Clicking the tree root before addgeneric leaves no type picked, so a tip is shown and no
        // form opens.
        String out = run("[[\"treeNodeClick\",\"treeview\",\"root\"],[\"itemClick\",\"addgeneric\"]]", "[]");
        assertTrue(out.contains("tip: 请先选择账单类型。"), out);
        assertFalse(out.contains("show form"), out);
    }

    @Test
    void linkedBillsOpenReadOnlyAndAPoolWithoutVoucherSaysSo() {
        String out = run("[[\"listHyperLink\",\"relbill\",1],[\"listHyperLink\",\"voucherno\",2],[\"listHyperLink\",\"billno\",2]]", "[]");
        assertTrue(out.contains("show form: er_dailyreimbursebill VIEW pk 3001"), out);
        assertTrue(out.contains("tip: 没有关联的凭证。"), out);
        assertTrue(out.contains("show form: er_common_billingpool EDIT pk 2"), out);
    }
}
