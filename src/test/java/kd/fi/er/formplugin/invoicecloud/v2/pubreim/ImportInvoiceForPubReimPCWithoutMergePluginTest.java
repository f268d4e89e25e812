/*
 * Checks the PC public-reimbursement import without merging, where each invoice gets its own
 * expense row. That row's amount is the invoice's whole total with tax included. Invoices already
 * on the bill are named in a tip and skipped.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForPubReimPCWithoutMergePluginTest {

    @Test
    void supplierIsReimbursedEachInvoiceWholeTaxIncluded() {
        String out = HostRuns.run("invoicecloud_v2_pubreimnomerge");
        // 106 is invoice 0001's whole amount, which its offsetamount of 106 also shows.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "expenseamount=106", "invoiceno_entry=0001"));
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "expenseamount=32", "invoiceno_entry=0002"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-1", "offsetamount=106"));
    }

    @Test
    void theInvoicesTaxLeavesARowTypedInAlone() {
        String out = HostRuns.run("invoicecloud_v2_pubreimnomerge_manual");
        // Row 5101 keeps its own tax of 2.7, while the invoice row carries the invoice's 14.4.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "id=5101", "taxamount=2.7"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-51", "taxamount_invoice=14.4"), out);
    }

    @Test
    void invoiceAlreadyOnTheBillIsLeftOut() {
        String out = HostRuns.run("invoicecloud_v2_pubreimnomerge_repeated");
        // 0001 is already on the bill, so only 0002 becomes an expense row.
        assertTrue(out.contains("tip: 以下发票已存在，不再重复导入：0001"));
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "expenseamount=32", "invoiceno_entry=0002"));
        assertFalse(out.contains("expenseentryentity[1]"));
    }
}
