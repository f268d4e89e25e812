/*
 * Checks the mobile one-and-a-half import of a new trip reimbursement, where the run carries a
 * parent bill. Invoices become detail rows of the edited trip and come back onto the bill.
 * Invoices already present are told and skipped, a tripindex param picks an existing trip, and a
 * parent without a cost company opens no page.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForNewTripReimOneHalfMobPluginTest {

    private static final String RUN = "invoicecloud_v2_newtriponehalfmob";

    @Test
    void invoicesBecomeItemsOfTheEditedTripAndComeBackFromTheBill() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("show form: er_invoicecloudpage_m"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "from=#2(Shanghai)"));
        // Each invoice gets its own row under trip 0, with its amount and its number.
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "orientryamount=100", "invoiceno_entry=0001"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[1] ", "orientryamount=55", "invoiceno_entry=0002"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-2"));
        // The parent's header prints its company and bill number together, which shows the rows
        // came back to that bill.
        assertTrue(out.contains("costcompany=#100(Acme), billno=NT-1"));
    }

    @Test
    void invoiceAlreadyOnTheBillIsToldAndLeftOut() {
        String out = HostRuns.run(RUN + "_repeated");
        // The tip names 0001 as already present, so 0002 becomes the only row and no invoice row 2
        // appears.
        assertTrue(out.contains("tip: 以下发票已存在，不再重复导入：0001"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "orientryamount=55", "invoiceno_entry=0002"));
        assertFalse(out.contains("tripentry[0].entryentity[1]"));
        assertFalse(out.contains("invoiceentry[2]"));
    }

    @Test
    void itemsGoUnderTheTripOfTheTripIndexBesideItsOwnRows() {
        // tripindex 0 puts the items under the existing Beijing trip, after its own row of 80.
        // That places 0002 at index 2.
        String out = HostRuns.run(RUN, run -> run.getJSONObject("params").put("tripindex", 0));
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "from=#1(Beijing)"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "orientryamount=80"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[2] ", "invoiceno_entry=0002"));
    }

    @Test
    void billWithoutCostCompanyOpensNoPage() {
        String out = HostRuns.run(RUN, run -> {
            // Removes costcompany from the parent's data and drops the second event. The result is
            // the tip and no page.
            run.getJSONObject("parent").getJSONObject("data").remove("costcompany");
            run.getJSONArray("events").remove(1);
        });
        assertTrue(out.contains("tip: 费用承担公司为空，请先填写费用承担公司。"));
        assertFalse(out.contains("show form"));
    }
}
