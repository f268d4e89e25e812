/*
 * Checks the mobile "add new" dialog of the expense home page. Each block opens its bill form, and
 * some blocks pass extra parameters. A scan of invoices through the invoice collection form opens
 * a quick reimbursement carrying the returned invoice data. Cancelled, empty or unversioned
 * returns each end differently. The last event of the daily_home_addnew scenario is the return
 * from the scan form.
 */
package kd.fi.er.formplugin.daily.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ErHomeAddNewDialogTest {

    /**
     * Returns the data object of the last event, which is the payload the scan form sends back.
     */
    private static JSONObject scanReturn(JSONObject run) {
        JSONArray events = run.getJSONArray("events");
        return events.getJSONArray(events.size() - 1).getJSONObject(2);
    }

    @Test
    void blocksOpenTheirBillsAndScannedInvoicesGoToQuickReimbursement() {
        String out = HostRuns.run("daily_home_addnew");
        // The loan block opens its form with no extra parameters, so the line ends right after
        // ADDNEW.
        assertTrue(out.contains("show form: er_dailyloanbill_mob ADDNEW\n"), out);
        assertTrue(out.contains("show form: er_tripreimburse_cardgrid_mob ADDNEW {enablestep=3, bizitem=DomesticTravel}"), out);
        assertTrue(out.contains("show form: rim_inv_collect_mobile"), out);
        assertTrue(out.contains("show form: er_quickreimmob ADDNEW {mscantype=mscanquickreim"), out);
        assertTrue(out.contains("\"invoiceNo\":\"INV-901\"") && out.contains("\"invoiceNo\":\"INV-902\""), out);
        // Both automatic travel blocks are hidden in the menu for this user.
        assertTrue(out.contains("control mblockmenuap: {hiddenItems=[mblock_add_autodomtravel, mblock_add_autointltravel]}"), out);
    }

    @Test
    void everyBlockOfTheMapOpensItsBill() {
        // This scenario taps every block. No "no control" line means that each block's key maps to
        // a control.
        String out = HostRuns.run("daily_home_addnew_allblocks");
        assertFalse(out.contains("no control"), out);
        assertTrue(out.contains("show form: er_publicreimbursebill_mob ADDNEW {reimbursetype=entertainment, bizitem=entertainment}"), out);
        assertTrue(out.contains("show form: er_tripreimburse_cardgrid_mob ADDNEW {enablestep=1, bizitem=InternationalTravel}"), out);
    }

    @Test
    void leavingTheScanOrReturningNothingOpensNoReimbursement() {
        String cancelled = HostRuns.run("daily_home_addnew", r -> {
            JSONArray events = r.getJSONArray("events");
            // The string cancel as the return value counts as leaving the scan, which gives a tip
            // instead of a form.
            events.getJSONArray(events.size() - 1).set(2, "cancel");
        });
        assertTrue(cancelled.contains("tip: 已退出一键报销。"), cancelled);
        // A return with an empty invoiceData array is an error and opens no quick reimbursement.
        String empty = HostRuns.run("daily_home_addnew", r -> scanReturn(r).put("invoiceData", new JSONArray()));
        assertTrue(empty.contains("error: 【一键报销】未接收到发票云传递的数据。"), empty);
        assertFalse(empty.contains("er_quickreimmob"), empty);
    }

    @Test
    void aReturnWithoutAttachmentsStillOpensQuickReimbursementAndAnEmptyCloseOpensNothing() {
        String invoicesOnly = HostRuns.run("daily_home_addnew", r -> scanReturn(r).remove("attachData"));
        assertTrue(invoicesOnly.contains("show form: er_quickreimmob ADDNEW"), invoicesOnly);
        String none = HostRuns.run("daily_home_addnew", r -> {
            JSONArray events = r.getJSONArray("events");
            // A null return leaves only the scan form opened.
            events.getJSONArray(events.size() - 1).set(2, null);
        });
        assertTrue(none.contains("show form: rim_inv_collect_mobile"), none);
        assertFalse(none.contains("er_quickreimmob"), none);
    }

    @Test
    void invoiceCloudReturnNeedsAVersionAndSomeData() {
        // A return without a version is ignored, so no error is printed.
        String noVersion = HostRuns.run("daily_home_addnew", r -> r.put("events", JSONArray.parseArray(
                "[[\"custom\", \"htmlap\", \"alreadyBackFromInvoiceCloud\", \"{\\\"serialNo\\\": \\\"S1\\\"}\"]]")));
        assertFalse(noVersion.contains("error:"), noVersion);
        String nothing = HostRuns.run("daily_home_addnew", r -> r.put("events", JSONArray.parseArray(
                "[[\"custom\", \"htmlap\", \"alreadyBackFromInvoiceCloud\","
                        + " \"{\\\"version\\\": 1, \\\"serialNo\\\": \\\"\\\", \\\"option\\\": {\\\"certificateList\\\": []}}\"]]")));
        assertTrue(nothing.contains("error: 【发票夹】未接收到发票云传递的数据。"), nothing);
    }

    @Test
    void userWithoutCompanyCannotScan() {
        String out = HostRuns.run("daily_home_addnew", r -> {
            // User 9 has no company in the scenario, so the scan click opens nothing.
            r.getJSONObject("user").put("id", 9);
            r.put("events", JSONArray.parseArray("[[\"click\", \"mscanquickreim\"]]"));
        });
        assertFalse(out.contains("show form"), out);
    }
}
