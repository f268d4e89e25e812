/*
 * Checks relating invoices already on a trip-reimbursement bill to its expense item rows through
 * the mapping form er_tripexpensemapinvoice. The default run ticks two invoice rows and clicks
 * mapinvoice. Other tests swap the events or strip the bill's data to reach each refusal, and
 * check that no form is shown then.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForTripReimPCWithoutExpenseItemTest {

    private static final String RUN = "invoicecloud_v2_tripreimnonauto";

    /**
     * Ticks invoice rows 0 and 1, then clicks the mapinvoice item; several tests reuse these
     * events.
     */
    private static final String CLICK = "[[\"selectRows\", \"invoiceentry\", [0, 1]], [\"itemClick\", \"mapinvoice\"]]";

    private static JSONObject data(JSONObject run) {
        return run.getJSONObject("data");
    }

    @Test
    void pickedTripItemIsRelatedToTheSelectedInvoices() {
        String out = HostRuns.run(RUN);
        // The form gets the picked invoices' captions, their row ids and their shared currency.
        assertTrue(out.contains("show form: er_tripexpensemapinvoice ADDNEW {showselectedinvoice=VAT special0001, VAT special0002, "
                + "selectedInvoiceIds=5000000201,5000000202, invoiceCurrency=1}"));
        // the item row without an id got one before the mapping form opened
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[1] ", "id=900000001"));
        // Both invoices relate to the one picked item row, so each gets its own relation row with
        // the same expense id.
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[0] ", "invoiceentryid=5000000201", "expenseentryid=5000000011"));
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[1] ", "invoiceentryid=5000000202", "expenseentryid=5000000011"));
        // clicking the item row ticks its invoices
        assertTrue(out.contains("control invoiceentry: {selected=[0, 1]}"));
    }

    @Test
    void importedInvoicesOfTwoTypesMayNotBeRelatedTogether() {
        String out = HostRuns.run("invoicecloud_v2_tripreimtypes");
        // The output itself is the assert message, so a failure shows everything the run printed.
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-62", "invoicetype=20", "invoicedate=2026-10-15"), out);
        assertTrue(out.contains("tip: 所选中的发票必须是同一种类型。"), out);
        assertFalse(out.contains("show form: er_tripexpensemapinvoice"), out);
    }

    @Test
    void billWithoutTripsOrItemsOrInvoicesOpensNothing() {
        String noTrip = HostRuns.run(RUN + "_notrip");
        assertTrue(noTrip.contains("tip: 请先添加行程数据。"));
        assertFalse(noTrip.contains("show form"));

        // Emptying the first trip's item rows while keeping the trip gives the item tip instead of
        // the trip tip.
        String noItem = HostRuns.run(RUN, run -> {
            data(run).getJSONArray("tripentry").getJSONObject(0).put("entryentity", new JSONArray());
            run.put("events", JSONArray.parseArray(CLICK));
        });
        assertTrue(noItem.contains("tip: 请先添加差旅明细。"));
        assertFalse(noItem.contains("show form"));

        String noInvoice = HostRuns.run(RUN, run -> {
            // With no invoice row at all, the click alone gives the tip that invoices must be
            // imported first.
            data(run).remove("invoiceentry");
            run.put("events", JSONArray.parseArray("[[\"itemClick\", \"mapinvoice\"]]"));
        });
        assertTrue(noInvoice.contains("tip: 请先导入发票信息。"));
        assertFalse(noInvoice.contains("show form"));
    }

    @Test
    void selectionIsCheckedBeforeTheMappingFormOpens() {
        // Clicking with no ticked invoice row is refused before the other checks.
        String none = HostRuns.run(RUN, run -> run.put("events", JSONArray.parseArray("[[\"itemClick\", \"mapinvoice\"]]")));
        assertTrue(none.contains("tip: 请先至少选择一行发票信息，再关联费用明细。"));

        String travel = HostRuns.run(RUN, run -> {
            // Setting invoicefrom to 3 on the second ticked row draws the refusal for a pick that
            // holds a travel invoice.
            data(run).getJSONArray("invoiceentry").getJSONObject(1).put("invoicefrom", "3");
            run.put("events", JSONArray.parseArray(CLICK));
        });
        assertTrue(travel.contains("tip: 选中发票中包含商旅发票，不能关联费用。请先取消选择商旅发票，再关联费用。"));

        String noCurrency = HostRuns.run(RUN, run -> {
            // Both ticked rows lose their currency, so the pick has no currency to hand to the
            // form.
            data(run).getJSONArray("invoiceentry").getJSONObject(0).remove("invoicecurrency");
            data(run).getJSONArray("invoiceentry").getJSONObject(1).remove("invoicecurrency");
            run.put("events", JSONArray.parseArray(CLICK));
        });
        assertTrue(noCurrency.contains("tip: 选中的发票信息行币种为空，不能关联。"));
        for (String out : new String[]{none, travel, noCurrency}) {
            assertFalse(out.contains("show form"));
        }
    }

    @Test
    void billKindOneRelatesTheTickedRowsAtOnce() {
        // With billkind 1, the ticked item row 1 and invoice row 1 are related at once without a
        // form. This gives a single relation row to the item row's new id 900000001.
        String out = HostRuns.run(RUN, run -> {
            data(run).put("billkind", "1");
            run.put("events", JSONArray.parseArray("[[\"selectRows\", \"entryentity\", [1]], "
                    + "[\"selectRows\", \"invoiceentry\", [1]], [\"itemClick\", \"mapinvoice\"]]"));
        });
        assertFalse(out.contains("show form"));
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[0] ", "invoiceentryid=5000000202", "expenseentryid=900000001"));
        assertFalse(out.contains("invoiceandexpense[1]"));
    }
}
