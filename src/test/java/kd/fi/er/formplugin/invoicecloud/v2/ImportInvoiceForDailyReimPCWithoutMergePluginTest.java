/*
 * Checks how the daily reimbursement PC bill imports picked invoices without merging them. Each
 * test plays a run file, or a copy it edits first, through HostRuns and searches the printed
 * output for shown forms, written rows, service calls, tips, errors and control states.
 * HostRuns.hasLine matches a row by its indexed prefix, and the order of its fields does not
 * matter.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForDailyReimPCWithoutMergePluginTest {

    /**
     * Base name of the run file under runs/. Suffixed names such as "_date" and "_nocompany" load
     * separate files beside it.
     */
    private static final String RUN = "invoicecloud_v2_dailyreimnomerge";

    @Test
    void eachPickedInvoiceMakesItsOwnExpenseRowAndOpensTheInvoicePanel() {
        String out = HostRuns.run(RUN);
        // The invoice page must open in ADDNEW with the selectInvoice action. Since contains
        // matches any substring, further parameters may follow the tax number.
        assertTrue(out.contains("show form: er_invoicecloudpage_pc ADDNEW {actionType=selectInvoice, taxRegNum=91440300TAX"));
        // Two picked invoices give two expense rows, of 100 and 32, each with its own invoice
        // number. Only row 0 is also checked for itemfrom=1.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "expenseamount=100", "invoiceno_entry=0001", "itemfrom=1"));
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "expenseamount=32", "invoiceno_entry=0002"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-1", "invoicetype=#1(VAT special)", "offsetamount=100"));
        // Once invoices are written, the invoice entry container is printed as expanded.
        assertTrue(out.contains("control invoice_entry_container: {collapse=false}"));
    }

    @Test
    void expenseRowsTakeTheirInvoicesDate() {
        String out = HostRuns.run(RUN + "_date");
        // The whole output is passed as the failure message, so a failed match shows every printed
        // row.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "invoiceno_entry=0061", "happendate=2026-09-14"), out);
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "invoiceno_entry=0062", "happendate=2026-09-21"), out);
    }

    @Test
    void billWithoutCostCompanyOpensNoInvoicePage() {
        String out = HostRuns.run(RUN + "_nocompany");
        // The tip says the cost-bearing company is empty and asks for it to be filled first. No
        // form may open.
        assertTrue(out.contains("tip: 费用承担公司为空，请先填写费用承担公司。"));
        assertFalse(out.contains("show form"));
    }

    @Test
    void specialBillImportsOnlyFromItsOwnItem() {
        // The bill is set to special bill "B" and its events are cut to one click on
        // selectinvoicenomerge. That item opens no page.
        String out = HostRuns.run(RUN, run -> {
            run.getJSONObject("data").put("specialbill", "B");
            run.put("events", JSONArray.parseArray("[[\"itemClick\", \"selectinvoicenomerge\"]]"));
        });
        assertFalse(out.contains("show form"));
        // In the second run the click goes to selectinvoicenomerge1, which then closes with S-2 in
        // msg. The page opens, S-2 is queried under invoiceOrgId 100, and a single row of 32 is
        // written.
        out = HostRuns.run(RUN, run -> {
            run.getJSONObject("data").put("specialbill", "B");
            run.put("events", JSONArray.parseArray("[[\"itemClick\", \"selectinvoicenomerge1\"],"
                    + " [\"closed\", \"selectinvoicenomerge1\", {\"msg\": \"S-2\"}]]"));
        });
        assertTrue(out.contains("show form: er_invoicecloudpage_pc"));
        assertTrue(out.contains("call INVOICECLOUD QueryBySerialNos {serialNos=[S-2], invoiceOrgId=100}"));
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "expenseamount=32"));
    }

    @Test
    void testEnvironmentImportsTheTestBatchWithoutThePage() {
        String out = HostRuns.run(RUN, run -> {
            // With intranet on, the second supplier answer's serialNo is set to "test" and a click
            // follows. Only "test" is queried, no form opens, and exactly one row, of 32, is
            // written.
            stdConfig(run);
            run.getJSONObject("db").getJSONArray("supplier_server").getJSONObject(0).getJSONObject("response")
                    .getJSONArray("data").getJSONObject(1).put("serialNo", "test");
            run.put("events", JSONArray.parseArray("[[\"itemClick\", \"selectinvoicenomerge\"]]"));
        });
        assertTrue(out.contains("call INVOICECLOUD QueryBySerialNos {serialNos=[test]}"));
        assertFalse(out.contains("show form"));
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "expenseamount=32"));
        assertFalse(out.contains("expenseentryentity[1]"), out);
    }

    @Test
    void failedAnswerOfTheTestBatchIsShown() {
        String out = HostRuns.run(RUN, run -> {
            stdConfig(run);
            // The supplier response is replaced by a failed answer. Its message is printed as an
            // error and no expense row is written.
            run.getJSONObject("db").getJSONArray("supplier_server").getJSONObject(0)
                    .put("response", JSONObject.parseObject("{\"success\": false, \"message\": \"batch unknown\"}"));
            run.put("events", JSONArray.parseArray("[[\"itemClick\", \"selectinvoicenomerge\"]]"));
        });
        assertTrue(out.contains("error: batch unknown"));
        assertFalse(out.contains("expenseentryentity[0]"));
    }

    /**
     * Replaces the run's whole er_stdconfig table with one entry, intranet=true, so any entries in
     * the file are dropped.
     */
    private static void stdConfig(JSONObject run) {
        run.getJSONObject("db").put("er_stdconfig", JSONArray.parseArray("[{\"key\": \"intranet\", \"value\": \"true\"}]"));
    }
}
