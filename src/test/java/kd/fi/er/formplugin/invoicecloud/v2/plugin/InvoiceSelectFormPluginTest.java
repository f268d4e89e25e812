/*
 * Checks the PC invoice picker, which lists the parent bill's invoices in the order given by the
 * orderbyfields param and hides mapped ones unless containselected is on. It returns the ticked
 * ids together with the parent's selected expense details. The cases cover ticked and unticked
 * runs, the sort, and sort fields of an unhandled type.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class InvoiceSelectFormPluginTest {

    @Test
    void tickedInvoicesAndTheParentsSelectedDetailsAreReturned() {
        String out = HostRuns.run("invoicecloud_selectinvoice");
        // Details 1/0 #121 and 1/1 #122 are the parent's selected rows, returned beside invoice
        // ids 802 and 803.
        assertTrue(out.contains("returned: {selectedInvoiceIds=[802, 803], selectExpense=[detail 1/0 #121, detail 1/1 #122]}"));
        assertTrue(out.contains("closed"));
        assertTrue(out.contains("control btnok: {text={zh_CN=Relate}}"));
        assertTrue(out.contains("control filterpanelap: {visible=true}"));
    }

    @Test
    void parentInvoicesAreSortedByTheGivenSequenceWithoutMappedOnes() {
        String out = HostRuns.run("invoicecloud_selectinvoice");
        // Rows run 300, 300, 600 in total amount, and the mapped INV-D invoice is absent.
        assertTrue(out.contains("invoiceentry[0] id=803, totalamount=300")
                && out.contains("invoiceentry[1] id=801, totalamount=300")
                && out.contains("invoiceentry[2] id=802, totalamount=600"));
        assertFalse(out.contains("INV-D"));
    }

    @Test
    void containSelectedListsMappedInvoicesAndUnknownSortTypesKeepTheParentOrder() {
        String out = HostRuns.run("invoicecloud_selectinvoice", run -> {
            // Marks both sort fields as Long and turns containselected on.
            JSONArray order = run.getJSONObject("params").getJSONArray("orderbyfields");
            order.getJSONObject(0).put("fieldType", "Long");
            order.getJSONObject(1).put("fieldType", "Long");
            run.put("events", JSONArray.parseArray("[[\"setValue\", \"containselected\", true]]"));
        });
        // The list then keeps the parent's order with 801 first, and shows four rows including the
        // mapped one.
        assertTrue(out.contains("invoiceentry[0] id=801") && out.contains("invoiceentry[3] id=804"));
        assertFalse(out.contains("invoiceentry[4]"));
    }

    @Test
    void nothingTickedReturnsTheDetailsWithNoInvoices() {
        String out = HostRuns.run("invoicecloud_selectinvoice_none");
        // With nothing ticked the details still come back, paired with an empty id list. The
        // filter panel hides and the OK button is left untouched.
        assertTrue(out.contains("returned: {selectedInvoiceIds=[], selectExpense=[detail 0/0 #111]}"));
        assertTrue(out.contains("control filterpanelap: {visible=false}"));
        assertFalse(out.contains("control btnok"));
        assertFalse(out.contains("invoiceentry[0]"));
    }
}
