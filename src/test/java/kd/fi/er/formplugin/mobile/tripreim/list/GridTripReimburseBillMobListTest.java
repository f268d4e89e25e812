/*
 * Runs the mobile_tripreimgridlist scenarios through HostRuns and checks the grid list of trip
 * reimbursement bills. It reads which bills the list query returns per tab, the form a new bill
 * opens, and the approval-record page a row opens with its entity and mobile form ids.
 */
package kd.fi.er.formplugin.mobile.tripreim.list;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class GridTripReimburseBillMobListTest {

    /**
     * Returns the log from the first "== list " section onward, which the tests compare whole. If
     * no section exists, indexOf gives -1 and substring throws.
     */
    private static String list(String out) {
        return out.substring(out.indexOf("== list "));
    }

    @Test
    void tabsNewBillAndRowsOpenTheirApprovalRecord() {
        String out = HostRuns.run("mobile_tripreimgridlist");
        assertTrue(out.contains("show form: er_tripreim_grid_mb ADDNEW\n"), out);
        assertTrue(out.contains("show form: er_approvalrecord ADDNEW {Status=1, PageId=er_tripreimbursebill-61, "
                + "MobileFormId=er_tripreimbursebill_mob, EntityName=er_tripreimbursebill, billId=61, FormId=er_tripreimbursebill}"), out);
        // Bill 62 opens with er_tripreim_grid_mb as its mobile form id, unlike bill 61.
        assertTrue(out.contains("MobileFormId=er_tripreim_grid_mb, EntityName=er_tripreimbursebill, billId=62"), out);
        assertTrue(out.contains("control doingtab: {visible=false}\n"), out);
        assertTrue(list(out).equals("== list er_tripreimbursebill\nid=61, billstatus=B, billkind=0, applier=#1(Ann), billno=TR-61\n== store\n"), out);
    }

    @Test
    void openingTheToDoTabDropsTheDefaultStatusFilterAndHidesThePanel() {
        String out = HostRuns.run("mobile_tripreimgridlist", r -> {
            r.put("params", JSON.parseObject("{\"tabKey\": \"todo\"}"));
            r.remove("events");
        });
        assertFalse(out.contains("filter billstatus"), out);
        assertTrue(out.contains("control mobfiltersortap: {vi=false}"), out);
        assertTrue(list(out).contains("billno=TR-61\nid=64,") && !list(out).contains("TR-62") && !list(out).contains("TR-63"), out);
    }

    @Test
    void doneTabListsFinishedBillsOnly() {
        String out = HostRuns.run("mobile_tripreimgridlist", r -> {
            r.put("params", JSON.parseObject("{\"tabKey\": \"did\"}"));
            r.remove("events");
        });
        assertTrue(list(out).equals("== list er_tripreimbursebill\n== store\n"), out);
    }

    @Test
    void switchingToTheDoneTabQueriesTheListAgain() {
        // This scenario switches to the done tab, and the requeried list holds bill 72 alone.
        String out = HostRuns.run("mobile_tripreimgridlist_done");
        assertTrue(list(out).equals("== list er_tripreimbursebill\nid=72, billstatus=H, billkind=1, applier=#5(Dora), billno=TR-72\n== store\n"), out);
    }
}
