/*
 * Checks a test form that queries invoices by serial number for a bill and passes them through a
 * chosen import plugin one service at a time. Each service is logged in an entry row with its
 * class name and state. The cases cover the normal run, missing serial numbers, a check that
 * fails, and an unknown bill number.
 */
package kd.fi.er.formplugin.invoicecloud.v2.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class InvoiceTestFormPluginTest {

    private static final String RUN = "invoicecloud_v2_invoicetest";

    @Test
    void queriedInvoicesRunThroughTheChosenPluginStepByStep() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("call INVOICECLOUD QueryBySerialNos {serialNos=[S-1, S-2], invoiceOrgId=100}"));
        // The queried data is kept as JSON in invoicedata_tag, starting with the first invoice's
        // code and number.
        assertTrue(out.contains("invoicedata_tag=[{\"invoiceCode\":\"C1\",\"invoiceNo\":\"0001\""));
        assertTrue(HostRuns.hasLine(out, "entryentity[0] ", "service=kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl", "done=true"));
        // Rows 0, 6 and 9 hold the before-import, merge and create-item services.
        assertTrue(HostRuns.hasLine(out, "entryentity[6] ", "service=kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.NoMergeInvoiceServiceImpl"));
        assertTrue(HostRuns.hasLine(out, "entryentity[9] ", "service=kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl"));
    }

    @Test
    void missingSerialNumbersQueryNothing() {
        String out = HostRuns.run(RUN + "_noserial");
        // With no serial numbers both required-field errors appear and no cloud call is made.
        assertTrue(out.contains("error: serialnos is required"));
        assertTrue(out.contains("error: invoicedata is required"));
        assertFalse(out.contains("call INVOICECLOUD"));
    }

    @Test
    void checkThatStopsTheImportIsReported() {
        // Removing the second invoice type fails the type check for 0002. The run then stops
        // before the invoice-entry service.
        String out = HostRuns.run(RUN, run -> run.getJSONObject("db").getJSONArray("er_invoicetype").remove(1));
        assertTrue(out.contains("[error] 发票类型不存在：0002"));
        assertFalse(out.contains("CreateInvoiceEntryServiceImpl"));
    }

    @Test
    void unknownBillIsReported() {
        // The third element of the third event is the bill number; DR-404 finds no bill, so
        // nothing is queried.
        String out = HostRuns.run(RUN, run -> run.getJSONArray("events").getJSONArray(2).set(2, "DR-404"));
        assertTrue(out.contains("error: bill not found"));
        assertFalse(out.contains("call INVOICECLOUD"));
    }
}
