/*
 * Runs the bill-pool supplementary import through named HostRuns scenarios and checks the printed
 * bill state. Each test starts from one scenario and may first edit its JSON through the lambda:
 * bill data, the scripted events or the database. Every assertion passes the whole output as its
 * failure message, so a failed check shows the full run. The checks cover several things: imported
 * invoices relate only to the chosen expense row, the rows keep their tax, and a daily bill opens
 * the pool list. The rest are refusals: a draft bill, a bill without supplementing, a missing row
 * choice, and trimming of a long number list.
 */
package kd.fi.er.formplugin.invoicecloud.v3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class ImportSupplementBillingPoolTest {

    @Test
    void supplementedInvoicesRelateToTheChosenExpenseRow() {
        String out = HostRuns.run("invoicecloud_v3_supplementbilling");
        // Both imported invoices relate to expense row 801, the one selected, while row 802 below
        // keeps its own amount of 120.
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[0] ", "expenseentryid=801", "invoiceentryid=900000001"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[1] ", "expenseentryid=801", "invoiceentryid=900000002"), out);
        // The row's existing number 10000009 stays first and the imported numbers follow in order,
        // with the links appended the same way.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "itemfrom=1",
                "invoiceno_entry=10000009,30000601,30000602", "invoicelink=C009,C601,C602"), out);
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "id=802", "expenseamount=120"), out);
    }

    @Test
    void theExpenseRowsKeepTheirTax() {
        // The scripted events select expense row index 1, click the supplement item, then close
        // the pool handler with list rows 441 and 442 picked.
        String out = HostRuns.run("invoicecloud_v3_pubbilling", r -> r.put("events", JSONArray.parseArray("[[\"selectRows\", "
                + "\"expenseentryentity\", [1]], [\"itemClick\", \"supplementbilling\"], "
                + "[\"closed\", \"ImportSupplementBillingPoolPcHandler\", {\"listSelectedRows\": [441, 442]}]]")));
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "taxamount=4.6"), out);
        // Only row 1 receives the two numbers; both rows print their own tax afterwards, 4.6 and
        // 9.3.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "invoiceno_entry=40000441,40000442", "taxamount=9.3"), out);
    }

    @Test
    void aDailyBillOpensThePoolListForItsChosenExpenseRow() {
        String out = HostRuns.run("invoicecloud_v3_dailysupplement");
        assertTrue(out.contains("show form: bos_listf7 ADDNEW {company=800, org=null, costcompany=800, multiReimburse=[Hal]}"), out);
    }

    @Test
    void aDraftBillMayNotBeSupplemented() {
        // Setting billstatus to A must produce the status refusal and open no form at all.
        String out = HostRuns.run("invoicecloud_v3_supplementbilling", r -> r.getJSONObject("data").put("billstatus", "A"));
        assertTrue(out.contains("当前单据状态不允许后补导入账单。"), out);
        assertFalse(out.contains("show form"), out);
    }

    @Test
    void aBillWithoutSupplementingMayNot() {
        String out = HostRuns.run("invoicecloud_v3_supplementbilling", r -> r.getJSONObject("data").put("needsuppleinvoice", false));
        assertTrue(out.contains("当前单据未开启发票后补，无法导入账单。"), out);
    }

    @Test
    void noChosenExpenseRowStopsTheImport() {
        // Dropping the first scripted event leaves no expense row selected, so the import must
        // stop before any relation row is written.
        String out = HostRuns.run("invoicecloud_v3_supplementbilling", r -> r.getJSONArray("events").remove(0));
        assertTrue(out.contains("未选中明细行，请检查。"), out);
        assertFalse(out.contains("invoiceandexpense["), out);
    }

    @Test
    void aLongListOfNumbersIsCutAtAWholeNumber() {
        StringBuilder numbers = new StringBuilder("1");
        // Grows "1" by ",12345678" until it reaches 250 characters: 1 + 9 × 28 = 253, so that is
        // the starting length before the import appends its numbers.
        while (numbers.length() < 250) {
            numbers.append(",12345678");
        }
        String out = HostRuns.run("invoicecloud_v3_supplementbilling", r -> r.getJSONObject("data")
                .getJSONArray("expenseentryentity").getJSONObject(0).put("invoiceno_entry", numbers.toString()));
        // Cuts out row 0's printed line, then the value after invoiceno_entry= up to the next ",
        // ", since the numbers themselves are joined by bare commas.
        String line = out.substring(out.indexOf("expenseentryentity[0] "));
        line = line.substring(0, line.indexOf('\n'));
        String kept = line.substring(line.indexOf("invoiceno_entry=") + "invoiceno_entry=".length());
        kept = kept.contains(", ") ? kept.substring(0, kept.indexOf(", ")) : kept;
        // A kept value of at most 255 characters that ends on a full 12345678 shows the cut fell
        // on a comma, not inside a number.
        assertTrue(kept.length() <= 255 && kept.endsWith("12345678"), kept);
    }
}
