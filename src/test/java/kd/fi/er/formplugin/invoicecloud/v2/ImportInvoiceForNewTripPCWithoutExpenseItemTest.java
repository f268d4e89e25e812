/*
 * Checks the PC new trip reimbursement import that fills the invoice entry without detail rows.
 * Runs go through HostRuns and cover the picked invoices, the stop without a cost company, a
 * return under another import item, and an empty answer from the invoice cloud.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForNewTripPCWithoutExpenseItemTest {

    private static final String RUN = "invoicecloud_v2_newtrippcnonauto";

    @Test
    void pickedInvoicesAreWrittenWithoutItemRows() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("show form: er_invoicecloudpage_pc"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-1", "offsetamount=100"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-2", "offsetamount=55"));
        // The substring "entryentity[0]" also matches nested and expense rows, so no detail row of
        // any kind may appear.
        assertFalse(out.contains("entryentity[0]"));
    }

    @Test
    void billWithoutCostCompanyOpensNoPage() {
        String out = HostRuns.run(RUN + "_nocompany");
        assertTrue(out.contains("tip: 费用承担公司为空，请先填写费用承担公司。"));
        assertFalse(out.contains("show form"));
    }

    @Test
    void invoicesOfAnotherImportItemAreNotTakenIn() {
        String out = HostRuns.run(RUN, run -> run.put("events",
                JSONArray.parseArray("[[\"itemClick\", \"importinvoice\"], [\"closed\", \"importinvoice\", {\"msg\": \"S-1\"}]]")));
        assertFalse(out.contains("show form"));
        assertFalse(out.contains("invoiceentry[0]"));
    }

    @Test
    void emptyAnswerOfTheInvoiceCloudIsTold() {
        // Dropping supplier_server from the run's db leaves the query without data. The tip then
        // says no invoice data was fetched, and no row is written.
        String out = HostRuns.run(RUN, run -> run.getJSONObject("db").remove("supplier_server"));
        assertTrue(out.contains("tip: 没有获取到发票数据。"));
        assertFalse(out.contains("invoiceentry[0]"));
    }
}
