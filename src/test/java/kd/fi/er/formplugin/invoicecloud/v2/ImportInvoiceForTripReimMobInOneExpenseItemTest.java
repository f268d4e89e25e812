/*
 * Checks the mobile trip reimbursement import that adds invoices into one existing expense item,
 * id 501, from its page. The item's amounts and invoice numbers grow on the page and on the parent
 * bill, and invoice-expense links are listed. Invoices already present are told, an index of -1
 * changes only the page, and automatic mapping queries by the bill's own numbers.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForTripReimMobInOneExpenseItemTest {

    private static final String RUN = "invoicecloud_v2_tripmobinone";

    @Test
    void invoicesGrowTheItemOnItsPageAndOnTheBillAndAreListedForIt() {
        String out = HostRuns.run(RUN);
        // 0009 already on the item, plus 0001 and 0002, gives 185, with tax 7 and the numbers
        // joined by commas in that order.
        assertTrue(out.contains("enpenseid=501, notaxamount=155, orientryamount=185, taxamount=7, invoiceno_entry=0009,0001,0002"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "id=501", "orientryamount=185", "invoiceno_entry=0009,0001,0002"));
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[2] ", "invoiceentryid=900000002", "expenseentryid=501"));
        assertTrue(out.contains("control invoicenolabel: {text=0009,0001,0002}"));
        // S-1 and S-2 appear twice in the queried serial list.
        assertTrue(out.contains("serialNos=[S-9, S-1, S-2, S-1, S-2]"));
        // the bill's item grows from its own tax, not from that of the bill's first invoice row
        out = HostRuns.run(RUN, run -> run.getJSONObject("parent").getJSONObject("data").getJSONArray("invoiceentry")
                .getJSONObject(0).put("taxamount_invoice", 3));
        // Setting the bill's first invoice row tax to 3 still leaves the item's tax at 7.
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "id=501", "taxamount=7"), out);
    }

    @Test
    void invoiceAlreadyOnTheBillIsToldAndLeftOut() {
        String out = HostRuns.run(RUN + "_repeated");
        assertTrue(out.contains("tip: 以下发票已存在，不再重复导入：0009"));
        // 0009 is told as existing; the item grows to 85 with numbers 0009,0002.
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "orientryamount=85", "invoiceno_entry=0009,0002"));
        assertFalse(out.contains("invoiceentry[2]"));
    }

    @Test
    void itemNotOnTheBillYetChangesOnlyItsPage() {
        // With index -1 the page still shows 185, but the bill's item stays at 30 with only 0009
        // and gains no link row 1.
        String out = HostRuns.run(RUN, run -> run.getJSONObject("params").put("index", -1));
        assertTrue(out.contains("orientryamount=185"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "orientryamount=30", "invoiceno_entry=0009"));
        assertFalse(out.contains("invoiceandexpense[1]"));
    }

    @Test
    void itemsInvoicesByNumberWhenTheBillMapsInvoicesItself() {
        // automapinvoice is set, invoiceandexpense is removed and the first event is dropped. Only
        // S-9 is then queried.
        String out = HostRuns.run(RUN, run -> {
            run.getJSONObject("parent").getJSONObject("data").put("automapinvoice", true);
            run.getJSONObject("parent").getJSONObject("data").remove("invoiceandexpense");
            run.getJSONArray("events").remove(0);
        });
        assertTrue(out.contains("serialNos=[S-9]"));
    }
}
