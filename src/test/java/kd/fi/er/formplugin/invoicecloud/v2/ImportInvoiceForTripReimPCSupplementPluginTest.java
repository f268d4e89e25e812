/*
 * Checks the PC supplement import, which adds picked invoices to the trip item rows a person
 * ticked instead of making new rows. The tests assert that the invoice rows, the invoice-to-item
 * relations and the ticked row's joined invoice numbers grow, and that an unticked row stays as it
 * was.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForTripReimPCSupplementPluginTest {

    private static final String RUN = "invoicecloud_v2_tripreimsupplement";

    @Test
    void pickedInvoicesAreAddedToTheTickedTripItem() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("show form: er_invoicecloudpage_pc"));
        // The relation already on the bill (invoice 21 to item 31) stays first, and the new
        // relations follow it.
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[0] ", "invoiceentryid=21", "expenseentryid=31"));
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[2] ", "invoiceentryid=900000002", "expenseentryid=31"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[2] ", "id=900000002", "invoicetype=20"));
        // The ticked row's numbers and links are joined with commas in invoice order, and its
        // amount is now 200.
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "id=31", "invoiceno_entry=0000,0001,0002",
                "invoicelink=C0,C1,C2", "orientryamount=200"));
        // no item row is made and the unticked item keeps no invoice
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[1] ", "id=32", "orientryamount=100"));
        assertFalse(out.contains("entryentity[2]"));
    }

    @Test
    void supplementWithoutATickedRowIsRefused() {
        String out = HostRuns.run(RUN + "_norow");
        assertTrue(out.contains("tip: 请先选择需要补充发票的费用明细。"));
        assertFalse(out.contains("show form"));
    }

    @Test
    void invoiceAlreadyOnTheBillIsNotRelatedTwice() {
        String out = HostRuns.run(RUN, run -> {
            // Makes the third event return only serial S-0, and the supplier answer only invoice
            // 0000, which the bill already holds.
            run.getJSONArray("events").getJSONArray(2).getJSONObject(2).put("msg", "S-0");
            run.getJSONObject("db").getJSONArray("supplier_server").getJSONObject(0).getJSONObject("response")
                    .put("data", JSONArray.parseArray("[{\"serialNo\": \"S-0\", \"invoiceNo\": \"0000\", \"invoiceType\": \"10\", \"totalAmount\": 200}]"));
        });
        assertTrue(out.contains("tip: 以下发票已存在，不再重复导入：0000"));
        assertFalse(out.contains("invoiceandexpense[1]"));
        assertFalse(out.contains("invoiceentry[1]"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "invoiceno_entry=0000"));
    }

    @Test
    void eachTickedItemTakesTheInvoicesBesidesItsOwn() {
        // Replaces the first event so that item rows 0 and 1 are both ticked.
        String out = HostRuns.run(RUN, run -> run.getJSONArray("events").set(0, JSONArray.parseArray("[\"selectRows\", \"entryentity\", [0, 1]]")));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "invoiceno_entry=0000,0001,0002"));
        // Row 1 gets only 0001 and 0002, not the 0000 that row 0 already held, and is marked
        // itemfrom=1.
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[1] ", "id=32", "invoiceno_entry=0001,0002", "itemfrom=1"));
    }
}
