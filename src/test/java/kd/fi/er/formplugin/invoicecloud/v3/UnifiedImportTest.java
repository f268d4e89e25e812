/*
 * Drives the unified import entry through HostRuns scenarios. It checks which executor the printed
 * line names and the invoice and expense rows written. Tests edit the first scripted event by
 * index to change the batch, the import mode or the client type. They edit the database to disable
 * a plugin entry, and the form to pick a page without the plugin.
 */
package kd.fi.er.formplugin.invoicecloud.v3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

/** The unified import entry: ImportRouter picks the executor; V3ExecutorAdapter writes, V2ExecutorAdapter runs plugins. */
class UnifiedImportTest {

    @Test
    void v3ExecutorWritesTheInvoicesWithTheTaxOffset() {
        String out = HostRuns.run("invoicecloud_v3_executor");
        assertTrue(out.contains("import executor V3ExecutorAdapter version 1"), out);
        // S-901's offset is its total minus its tax: 106 − 6 = 100.
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-901", "totalamount=106", "taxamount_invoice=6",
                "offsetamount=100", "invoicedate=2026-12-08"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-902", "offsetamount=553"), out);
    }

    @Test
    void onAPublicBillTheInvoicesTaxStaysOnTheInvoiceRow() {
        String out = HostRuns.run("invoicecloud_v3_pubnonauto");
        // On the public bill each expense row keeps its own tax, 3.1 and 7.4, while the invoice
        // row carries 10.4.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "taxamount=3.1"), out);
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "taxamount=7.4"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-371", "taxamount_invoice=10.4"), out);
    }

    @Test
    void anEmptyBatchWritesNothing() {
        // Element 4 of the first event is the invoice batch; replacing it with an empty array
        // still selects the V3 adapter but writes no invoice row.
        String out = HostRuns.run("invoicecloud_v3_executor", r -> r.getJSONArray("events").getJSONArray(0).set(4, new JSONArray()));
        assertTrue(out.contains("import executor V3ExecutorAdapter version 1"), out);
        assertFalse(out.contains("invoiceentry["), out);
    }

    @Test
    void theRouterTakesTheConfiguredSmartWriter() {
        String out = HostRuns.run("invoicecloud_v3_router");
        // With the configured writer the auto-mapping control is disabled, and each invoice
        // becomes its own expense row with itemfrom=1.
        assertTrue(out.contains("control automapinvoice: {enable=false}"), out);
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "itemfrom=1", "expenseamount=212", "invoiceno_entry=60000911"), out);
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "expenseamount=553", "invoiceno_entry=60000912"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-912"), out);
    }

    @Test
    void aModeNoWriterServesIsRefused() {
        // Positions 1 and 2 of the first event hold the import mode and client type; SUPPLEMENT on
        // MOB matches no executor.
        String out = HostRuns.run("invoicecloud_v3_router", r -> {
            JSONArray event = r.getJSONArray("events").getJSONArray(0);
            event.set(1, "SUPPLEMENT");
            event.set(2, "MOB");
        });
        // The refusal names all four lookup keys, with bizItemId printed as null here.
        assertTrue(out.contains("import failed: ImportRouter: no matching executor found for entityId=er_publicreimbursebill,"
                + " importMode=SUPPLEMENT, clientType=MOB, bizItemId=null"), out);
        assertFalse(out.contains("invoiceentry["), out);
    }

    @Test
    void aConfiguredV2PluginImportsOnTheOpenBill() {
        String out = HostRuns.run("invoicecloud_v3_v2executor");
        // The V2 adapter reports version 0, against 1 for the V3 adapter.
        assertTrue(out.contains("import executor V2ExecutorAdapter version 0"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-921", "totalamount=318"), out);
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "expenseamount=99", "invoiceno_entry=70000922"), out);
    }

    @Test
    void withoutThePageTheV2PluginImportsIntoANewBill() {
        // Appending noView makes the plugin import into a new er_dailyreimbursebill page, which
        // prints before the executor line.
        String out = HostRuns.run("invoicecloud_v3_v2executor", r -> r.getJSONArray("events").getJSONArray(0).add("noView"));
        assertTrue(out.contains("== page er_dailyreimbursebill\n"), out);
        // Slices the output from the new page's header to the executor line so the row check reads
        // only that page.
        String page = out.substring(out.indexOf("== page er_dailyreimbursebill"), out.indexOf("import executor"));
        assertTrue(HostRuns.hasLine(page, "invoiceentry[1] ", "serialno=S-922"), out);
    }

    @Test
    void aDisabledPluginEntryFallsBackToTheWriter() {
        // Turning off the first plugin entry of er_invoicepginfo makes the router fall back to the
        // V3 adapter.
        String out = HostRuns.run("invoicecloud_v3_v2executor", r -> r.getJSONObject("db").getJSONArray("er_invoicepginfo")
                .getJSONObject(0).getJSONArray("pluginentry").getJSONObject(0).put("pluginenable", false));
        assertTrue(out.contains("import executor V3ExecutorAdapter version 1"), out);
    }

    @Test
    void aV2PluginMissingFromThePageIsAnError() {
        // This form's page lacks the configured plugin, so the import fails and names the missing
        // keyword.
        String out = HostRuns.run("invoicecloud_v3_v2executor", r -> r.put("form", "er_dailyreimbursebill"));
        assertTrue(out.contains("import failed: V2ExecutorAdapter: plugin not found in view plugin list,"
                + " keyword=ImportInvoiceForDailyReimPCWithoutMergePlugin"), out);
    }
}
