/*
 * Checks the mobile trip-reimbursement grid import, where each imported invoice becomes its own
 * item row under the tapped trip. Each test runs a named host scenario and matches the printed
 * output. The cases cover row placement, amounts carried into the trip and bill totals, the
 * missing-cost-company tip, the phone import switch, and invoices already on the bill.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForTripReimGridMobPluginTest {

    /**
     * Base scenario name; the suffixes _local and _nocompany select its variants.
     */
    private static final String RUN = "invoicecloud_v2_tripgridmob";

    @Test
    void invoicesBecomeItemRowsOfTheTappedTrip() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("show form: er_invoicecloudpage_m"));
        // Invoices 0001 and 0002 become rows 0 and 1 of trip 1, while trip 0 keeps only its item
        // 0009.
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[0] ", "orientryamount=100", "taxamount=6", "invoiceno_entry=0001"));
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[1] ", "orientryamount=55", "invoiceno_entry=0002"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "orientryamount=20", "invoiceno_entry=0009"));
        assertFalse(out.contains("tripentry[0].entryentity[1]"));
        assertTrue(out.contains("control lab_entry_delete: {visible=true}"));
    }

    @Test
    void importedItemsCarryTheirAmountInTheBillsCurrencyIntoTheTotals() {
        String out = HostRuns.run(RUN + "_local");
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[0] ", "orientryamount=800", "entryamount=800"), out);
        // The trip total is 1094 while the bill's expenseamount is 1134, so the bill total holds
        // more than this one trip.
        assertTrue(HostRuns.hasLine(out, "tripentry[1] ", "tripamount=1094"), out);
        assertTrue(HostRuns.hasLine(out, "", "expenseamount=1134"), out);
    }

    @Test
    void billWithoutCostCompanyOpensNoPage() {
        String out = HostRuns.run(RUN + "_nocompany");
        assertTrue(out.contains("tip: 费用承担公司为空，请先填写费用承担公司。"));
        assertFalse(out.contains("show form"));
    }

    @Test
    void importAreaIsHiddenWhileTheXhImportIsOffForPhones() {
        // Sets xhmobenable to false on the first er_invoicecloudcfg record. The import area must
        // then be hidden.
        String out = HostRuns.run(RUN, run -> run.getJSONObject("db").getJSONArray("er_invoicecloudcfg").getJSONObject(0).put("xhmobenable", false));
        assertTrue(out.contains("control flex_importinvoice: {visible=false}"));
    }

    @Test
    void invoicesAllOnTheBillAlreadyLeaveTheTripEmptyAndHideTheEditLabels() {
        // Both invoices of the scenario are already on the bill, so the tapped trip gets no new
        // rows.
        String out = HostRuns.run(RUN, run -> run.getJSONObject("data").put("invoiceentry", com.alibaba.fastjson.JSON.parseArray(
                "[{\"serialno\": \"S-1\", \"invoiceno\": \"0001\"}, {\"serialno\": \"S-2\", \"invoiceno\": \"0002\"}]")));
        assertFalse(out.contains("tripentry[1].entryentity[0]"));
        assertTrue(out.contains("control lab_entry_delete: {visible=false}"));
        assertTrue(out.contains("editentry=0"));
    }
}
