/*
 * Checks the mobile invoice picker, which lists the grandparent bill's invoices sorted by date and
 * leaves out mapped ones unless containselected is on. It preselects ids it already knows and
 * returns the picked ids, numbers and types. Clearing the events array lets a test read the list
 * as first built.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class InvoiceSelectFormMobPluginTest {

    @Test
    void pickedInvoicesReturnTheirIdsNumbersAndTypes() {
        String out = HostRuns.run("invoicecloud_selectinvoice_mob");
        // Ids come back as 804, 802 and numbers as INV-802, INV-804; the assertion fixes both
        // orders.
        assertTrue(out.contains("returned: {selectedInvoiceType=[2], selectedInvoiceIds=[804, 802], selectedInvoiceNos=[INV-802, INV-804]}"));
        assertTrue(out.contains("closed"));
        assertTrue(out.contains("control oklabel: {text=Relate}"));
        assertTrue(out.contains("costcompany=#100(Head office), billno=CLBX-304"));
    }

    @Test
    void grandparentRowsAreSortedByDateWithoutMappedOnesAndKnownIdsPreselected() {
        // With no events only the initial build runs, so rows and preselection can be read before
        // any pick.
        String out = HostRuns.run("invoicecloud_selectinvoice_mob", run -> run.put("events", new JSONArray()));
        // Rows run 802, 801, 804 by date, and the mapped 803 is left out.
        assertTrue(out.contains("invoiceentry[0] id=802") && out.contains("invoiceentry[1] id=801")
                && out.contains("invoiceentry[2] id=804"));
        assertFalse(out.contains("INV-803"));
        assertTrue(out.contains("control invoiceentry: {selected=[0]}"));
        assertTrue(out.contains("control nodatapanel: {visible=false}"));
    }

    @Test
    void containSelectedRebuildsTheRowsWithTheMappedInvoice() {
        String out = HostRuns.run("invoicecloud_selectinvoice_mob",
                run -> run.put("events", JSONArray.parseArray("[[\"setValue\", \"containselected\", true]]")));
        // Turning containselected on rebuilds four rows, 0 to 3, with the mapped 803 at index 1.
        assertTrue(out.contains("invoiceentry[1] id=803"));
        assertTrue(out.contains("invoiceentry[3] id=804"));
        assertFalse(out.contains("invoiceentry[4]"));
    }

    @Test
    void onlyMappedInvoicesThreePagesUpShowTheEmptyPanelAndReturnEmptySets() {
        // The _empty scenario holds only mapped invoices. The list stays empty, the no-data panel
        // shows, and each returned set is empty.
        String out = HostRuns.run("invoicecloud_selectinvoice_mob_empty");
        assertTrue(out.contains("control nodatapanel: {visible=true}"));
        assertTrue(out.contains("returned: {selectedInvoiceType=[], selectedInvoiceIds=[], selectedInvoiceNos=[]}"));
        assertTrue(out.contains("billno=CLBX-305"));
        assertFalse(out.contains("invoiceentry[0]"));
    }
}
