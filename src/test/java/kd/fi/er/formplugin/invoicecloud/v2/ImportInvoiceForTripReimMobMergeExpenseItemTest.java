/*
 * Checks the mobile trip-reimbursement import that merges picked invoices onto the one expense
 * item row a person tapped. Each test runs a prepared run, some after editing its JSON first, and
 * asserts on the printed lines for the bill's rows, the tips and the parent bill.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForTripReimMobMergeExpenseItemTest {

    private static final String RUN = "invoicecloud_v2_tripmobmergeitem";

    @Test
    void invoicesMergeOntoTheTappedItemRowAndTheirRowsGoOntoTheBill() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("show form: er_invoicecloudpage_m"));
        assertTrue(HostRuns.hasLine(out, "entryentity[1] ", "orientryamount=195", "taxamount=6", "notaxamount=155",
                "invoiceno_entry=0001,0002", "invoicelink=C1,C2"));
        assertTrue(HostRuns.hasLine(out, "entryentity[0] ", "orientryamount=30", "taxamount=1", "invoiceno_entry=0009"));
        // Both invoices land on the existing row 1, so no third item row is printed.
        assertFalse(out.contains("entryentity[2]"));
        int parent = out.indexOf("== parent er_tripreimbursebill");
        // The invoice row must be printed after the parent header, so it belongs to the parent
        // bill and not to the page itself.
        assertTrue(parent > 0 && out.indexOf("invoiceentry[1] ", parent) > parent);
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[0] ", "invoiceentryid=900000002", "expenseentryid=900000001"));
    }

    @Test
    void missingTripFieldIsToldAndTheModeStaysUnset() {
        String out = HostRuns.run(RUN + "_noitem");
        assertTrue(out.contains("tip: 请填写“费用项目”。"));
        assertFalse(out.contains("editentry=4"));
    }

    @Test
    void invoiceAlreadyOnTheBillIsLeftOut() {
        String out = HostRuns.run(RUN, run -> run.getJSONObject("parent").getJSONObject("data").put("invoiceentry",
                com.alibaba.fastjson.JSON.parseArray("[{\"serialno\": \"S-2\", \"invoiceno\": \"0002\", \"totalamount\": 55}]")));
        // With 0002 already on the parent bill, row 1 keeps only 0001. Its amount drops from 195
        // to 140, the 55 given as 0002's total amount.
        assertTrue(HostRuns.hasLine(out, "entryentity[1] ", "orientryamount=140", "invoiceno_entry=0001"));
        assertFalse(out.contains("invoiceentry[2]"));
    }
}
