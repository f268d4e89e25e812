/*
 * Checks automatic relating of expense rows to invoices by the invoice numbers typed on each
 * expense row of a daily reimbursement bill. Relating rebuilds invoiceandexpense from those
 * numbers, marks related expense rows with itemfrom=1 and their invoice links, and sets
 * ismapexpense and currentexpenseamount on each invoice. A row without numbers loses its
 * relations. Unknown numbers, a number held by two invoices, a bill with no numbers, or mixed
 * invoice types while er.invoice.relatesametype is on end with a tip instead of success.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForDailyReimPCWithoutExpenseItemTest {

    /**
     * Base scenario key; the _nonumbers variant is a bill whose expense rows carry no typed
     * numbers.
     */
    private static final String RUN = "invoicecloud_v2_dailyreimnonauto";

    /**
     * Returns the rows of one entry in the scenario data, so a test can change a single cell
     * before the run.
     */
    private static JSONArray rows(JSONObject run, String entry) {
        return run.getJSONObject("data").getJSONArray(entry);
    }

    @Test
    void typedNumbersRelateExpenseRowsToTheirInvoices() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("success: 票号自动关联成功。"));
        // the old relation of row 101 to invoice 203 is replaced; each serial no is its own invoice's
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[0] ", "invoiceentryid=201", "expenseentryid=101", "invoiceexpserialno=S-1"));
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[1] ", "invoiceentryid=202", "expenseentryid=102", "invoiceexpserialno=S-2"));
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[2] ", "invoiceentryid=203", "expenseentryid=102", "invoiceexpserialno=S-3"));
        assertFalse(out.contains("invoiceandexpense[3]"));
        // Row 102 typed 0002,0003, so it gets two relations and carries both invoices' links.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "itemfrom=1", "invoicelink=C2,C3", "invoiceno_entry=0002,0003"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "ismapexpense=1", "currentexpenseamount=100"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[2] ", "ismapexpense=1", "currentexpenseamount=50"));
        // clicking the second expense row ticks its two invoices
        assertTrue(out.contains("control invoiceentry: {selected=[1, 2]}"));
    }

    @Test
    void numbersTypedWithSpacesAfterTheCommasRelateAsWell() {
        // A space after the comma must not stop 0003 from matching invoice 203.
        String out = HostRuns.run(RUN, run -> rows(run, "expenseentryentity").getJSONObject(1).put("invoiceno_entry", "0002, 0003"));
        assertTrue(out.contains("success: 票号自动关联成功。"));
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[2] ", "invoiceentryid=203", "expenseentryid=102"));
    }

    @Test
    void billWithoutTypedNumbersIsSentToManualRelating() {
        String out = HostRuns.run(RUN + "_nonumbers");
        assertTrue(out.contains("tip: 费用明细与发票信息无相同的发票号，请进行手动关联。"));
        // When nothing relates, the existing relation of row 101 to invoice 203 stays as it was.
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[0] ", "invoiceentryid=203", "expenseentryid=101"));
        assertFalse(out.contains("success"));
    }

    @Test
    void numbersWithoutInvoiceOrOnTwoInvoicesRelateNothing() {
        String unknown = HostRuns.run(RUN, run -> rows(run, "expenseentryentity").getJSONObject(1).put("invoiceno_entry", "0002,0009"));
        // 0009 has no invoice, so row 102 gets no relation even though 0002 alone would match.
        assertTrue(unknown.contains("tip: 以下发票号码在发票分录中找不到对应发票，请修改后再关联： 0009。"));
        assertFalse(unknown.contains("invoiceandexpense[1]"));

        // Renumbering invoice 203 to 0002 makes 0002 match two invoices, so it relates nothing and
        // the run ends with the manual tip.
        String twice = HostRuns.run(RUN, run -> rows(run, "invoiceentry").getJSONObject(2).put("invoiceno", "0002"));
        assertTrue(twice.contains("tip: 费用明细与发票信息无相同的发票号，请进行手动关联。"));
        assertFalse(twice.contains("invoiceandexpense[1]"));
    }

    @Test
    void rowWithInvoicesOfTwoTypesStopsWhenOneTypeIsRequired() {
        String out = HostRuns.run(RUN, run -> {
            // Turns the same-type rule on and gives row 2 the numbers of two invoices of different
            // types; the tip names the row by its one-based position.
            run.put("config", JSONObject.parseObject("{\"er.invoice.relatesametype\": \"true\"}"));
            rows(run, "expenseentryentity").getJSONObject(1).put("invoiceno_entry", "0001,0002");
        });
        assertTrue(out.contains("tip: 第2行费用明细必须对应同一类型发票。"));
        // the first row was related before the second one stopped the run
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[", "invoiceentryid=201", "expenseentryid=101"));
        assertFalse(out.contains("success"));
    }

    @Test
    void rowWithoutNumberLosesItsInvoicesAndIsManual() {
        String out = HostRuns.run(RUN, run -> {
            // Row 101 loses its number after a relation to invoice 201 and an amount of 100 on
            // that invoice are set up, so the run must undo both.
            rows(run, "expenseentryentity").getJSONObject(0).put("invoiceno_entry", "");
            rows(run, "invoiceandexpense").getJSONObject(0).put("invoiceentryid", 201);
            rows(run, "invoiceentry").getJSONObject(0).put("currentexpenseamount", 100);
        });
        assertTrue(out.contains("success: 票号自动关联成功。"));
        assertFalse(HostRuns.hasLine(out, "invoiceandexpense[", "expenseentryid=101"));
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "itemfrom=0"));
        // the invoice that lost its only expense row no longer counts that row's amount
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "ismapexpense=0"));
        assertFalse(HostRuns.hasLine(out, "invoiceentry[0] ", "currentexpenseamount=100"));
    }

    @Test
    void relateButtonRelatesTheTickedRows() {
        // Relating by ticks: expense row 1 and invoice row 0 are ticked and related with
        // mapinvoice, and clicking expense row 1 afterwards ticks only its invoice at index 0.
        String out = HostRuns.run(RUN, run -> run.put("events", JSONArray.parseArray(
                "[[\"selectRows\", \"expenseentryentity\", [1]], [\"selectRows\", \"invoiceentry\", [0]],"
                        + " [\"itemClick\", \"mapinvoice\"], [\"rowClick\", \"expenseentryentity\", 1]]")));
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[1] ", "invoiceentryid=201", "expenseentryid=102"));
        assertTrue(out.contains("control invoiceentry: {selected=[0]}"));
    }
}
