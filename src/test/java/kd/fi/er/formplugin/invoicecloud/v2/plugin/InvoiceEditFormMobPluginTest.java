/*
 * Checks the mobile invoice edit form, which edits one invoice row of the parent bill chosen by
 * index. For travel invoices it returns the route to the parent before closing. The runs vary the
 * invoice type, drop the carrier date, or drop the index, and the assertions read field
 * visibility, tips, the returned map and the close.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class InvoiceEditFormMobPluginTest {

    @Test
    void travelInvoiceRowIsEditedAndItsRouteReturnedToTheParent() {
        String out = HostRuns.run("invoicecloud_editinvoice");
        // Row 702 is a railway-ticket invoice, so its carrier date and passenger name are edited
        // along with the amount.
        assertTrue(out.contains("id=702, totalamount=553, carrierdate=2026-12-01, passengername=Han Meimei, invoicetype=#2(Railway ticket)"));
        assertTrue(out.contains("returned: {selectIndex=1, editParams={idestcity=Shanghai, istartcity=Beijing"));
        assertTrue(out.contains("closed"));
        assertFalse(out.contains("control istartcity"));
        assertTrue(out.contains("control buyerorgname: {visible=false}"));
    }

    @Test
    void travelInvoiceWithoutCarrierDateIsRefusedAndStaysOpen() {
        String out = HostRuns.run("invoicecloud_editinvoice_nodate");
        // Without a carrier date the tip names the invoice type, and the form neither returns nor
        // closes.
        assertTrue(out.contains("tip: 大交通发票（Railway ticket）"));
        assertFalse(out.contains("returned:"));
        assertFalse(out.contains("closed"));
    }

    @Test
    void otherInvoiceHidesTheRouteAndClosesWithoutReturning() {
        // Index 0 selects a non-travel row. Route and carrier-date fields hide, no tip shows, and
        // the form closes with nothing returned.
        String out = HostRuns.run("invoicecloud_editinvoice", run -> run.getJSONObject("params").put("selectInvoiceIndex", 0));
        assertTrue(out.contains("control istartcity: {visible=false}"));
        assertTrue(out.contains("control carrierdate: {visible=false}"));
        assertFalse(out.contains("control makeoutcompname"));
        assertFalse(out.contains("tip:"));
        assertFalse(out.contains("returned:"));
        assertTrue(out.contains("closed"));
    }

    @Test
    void missingIndexEditsTheFirstRowAndPassengerIsNotRequired() {
        // Removes params so no index is given, makes row 0 type 3 with its own cities, and drops
        // the second event.
        String out = HostRuns.run("invoicecloud_editinvoice", run -> {
            run.remove("params");
            run.getJSONObject("parent").getJSONObject("data").getJSONArray("invoiceentry").getJSONObject(0).put("invoicetype", 3);
            run.getJSONObject("parent").getJSONObject("data").getJSONArray("invoiceentry").getJSONObject(0).put("istartcity", "Wuhan");
            run.getJSONObject("parent").getJSONObject("data").getJSONArray("invoiceentry").getJSONObject(0).put("idestcity", "Xian");
            run.getJSONArray("events").remove(1);
        });
        assertTrue(out.contains("invoiceno=INV-701"));
        // Without an index row 0 is edited, and its route from Wuhan to Xian returns with
        // selectIndex 0.
        assertTrue(out.contains("returned: {selectIndex=0, editParams={idestcity=Xian, istartcity=Wuhan"));
        // The passenger name comes back empty, yet the return still happens, so type 3 needs no
        // passenger.
        assertTrue(out.contains("passengername=}}"));
    }
}
