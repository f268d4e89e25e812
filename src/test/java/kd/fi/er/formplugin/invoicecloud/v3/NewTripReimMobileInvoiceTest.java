/*
 * Runs the mobile invoice scenarios for the card-grid trip reimbursement and asserts on the
 * printed pages. Each test may swap one scripted event, preset a field or remove a database table
 * before the run. The output is passed as the failure message of every assertion.
 */
package kd.fi.er.formplugin.invoicecloud.v3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

/** The card-grid trip reimbursement's mobile pages: editing an invoice, relating invoices, building a trip's rows. */
class NewTripReimMobileInvoiceTest {

    @Test
    void editedInvoiceFieldsAreWrittenBack() {
        String out = HostRuns.run("invoicecloud_v3_firstedit_mob");
        // Editing opens the edit page with selectInvoiceIndex 1; its closed callback writes
        // carrier date, passenger and both cities back onto invoiceentry[1].
        assertTrue(out.contains("show form: er_editinvoice_m ADDNEW {selectInvoiceIndex=1}"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "carrierdate=2026-12-01", "passengername=Han Meimei",
                "istartcity=Beijing", "idestcity=Shanghai"), out);
    }

    @Test
    void closingTheEditPageWithoutDataChangesNothing() {
        // Event 2 becomes a close carrying an empty map, so the invoice keeps its stored
        // passenger, Li Lei.
        String out = HostRuns.run("invoicecloud_v3_firstedit_mob", r -> r.getJSONArray("events").set(2,
                JSONArray.parseArray("[\"closed\", \"NewTripReimFirstEditInvoiceHandler\", {}]")));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "passengername=Li Lei"), out);
    }

    @Test
    void relatedInvoicesShowOnTheDetail() {
        String out = HostRuns.run("invoicecloud_v3_secondselect_mob");
        // Both picked invoices share one type, so the detail takes that type; the numbers print in
        // the order INV-802, INV-801.
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "id=121",
                "invoiceno_entry=INV-802,INV-801", "invoicetypeitem=#2(Railway ticket)"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[1] ", "invoiceentryid=802", "expenseentryid=121"), out);
    }

    @Test
    void invoicesOfMixedTypesLeaveTheDetailsTypeEmpty() {
        // Selecting invoice rows 0 and 2 instead mixes types: the numbers still join as
        // INV-803,INV-801, but no invoicetypeitem is printed anywhere.
        String out = HostRuns.run("invoicecloud_v3_secondselect_mob", r -> r.getJSONArray("events").set(1,
                JSONArray.parseArray("[\"shown\", [[\"selectRows\", \"invoiceentry\", [0, 2]], [\"click\", \"btnok\"]]]")));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "id=121", "invoiceno_entry=INV-803,INV-801"), out);
        assertFalse(out.contains("invoicetypeitem=#"), out);
    }

    @Test
    void aTripPageBuildsItsRowsOnTheBillAndShowsThem() {
        String out = HostRuns.run("invoicecloud_v3_onehalf_mob");
        // Each invoice builds one detail row with its own amount, 553 and 318, under trip 0.
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "orientryamount=553", "invoiceno_entry=INV-801"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[1] ", "orientryamount=318", "invoiceno_entry=INV-802"), out);
        // An invoice that built a trip row is marked invoicetripstation=1.
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "id=802", "invoicetripstation=1"), out);
    }

    @Test
    void invoicesTheCloudDoesNotKnowStopTheTripPage() {
        // Without the supplier_server table the invoices cannot be found in the pool, so the
        // business error is printed and no trip detail row is built.
        String out = HostRuns.run("invoicecloud_v3_onehalf_mob", r -> r.getJSONObject("db").remove("supplier_server"));
        assertTrue(out.contains("business error: 未在发票池中查询到发票。"), out);
        assertFalse(out.contains("tripentry[0].entryentity"), out);
    }

    @Test
    void closingThePickerWithNothingPickedClearsTheDetailsType() {
        String out = HostRuns.run("invoicecloud_v3_secondselect_mob", r -> {
            // The detail starts with type 2, and OK is clicked with nothing selected; the type
            // must be cleared and no relation rows written.
            r.getJSONObject("data").getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
                    .put("invoicetypeitem", 2);
            r.getJSONArray("events").set(1, JSONArray.parseArray("[\"shown\", [[\"click\", \"btnok\"]]]"));
        });
        assertFalse(out.contains("invoicetypeitem=#"), out);
        assertFalse(out.contains("invoiceandexpense["), out);
    }
}
