/*
 * Checks the mobile trip card of a trip request or reimbursement. The card shows the trip's
 * position and count, its cities, its expense rows with icons and amounts, and the budget flags. A
 * tap on a row opens the matching detail form in VIEW with the trip and row indexes. Other runs
 * cover the card-grid layout, a trip index with no trip, and a card opened from
 * er_tripreimbursebill, which uses another detail form and sets no budget flags.
 */
package kd.fi.er.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripreimburseTripCardMobPluginTest {

    @Test
    void tripsExpenseRowsAreShownAndATapOpensTheRow() {
        String out = HostRuns.run("bill_tripcard");
        // Tapping the first expense row of the second trip passes tripIndex 1 and index 0.
        assertTrue(out.contains("show form: er_interreq_detailentry VIEW {tripIndex=1, index=0}"));
        assertTrue(out.contains("control tripindex: {text=2}"));
        assertTrue(out.contains("control tripCount: {text=2}"));
        assertTrue(out.contains("from=#2(Shanghai), to=#3(Singapore), billno=CCSQ-010, showbudget=1"));
        // The foreign-currency row shows orientryamount 50 next to its converted entryamount 350.
        assertTrue(out.contains("entryentity[0] seq=1, expenseitem=#12(Hotel), entrycurrency=#2, entryamount=350, "
                + "orientryamount=50, expenseitempic=https://cdn.example.test/hotel.png"));
        // The trailing newline proves the taxi row has no amount or icon fields.
        assertTrue(out.contains("entryentity[1] seq=2, expenseitem=#13(Taxi)\n"));
    }

    @Test
    void cardGridTripShowsItsCitiesAndAppliedAmount() {
        String out = HostRuns.run("bill_tripcard_cardgrid");
        // The label shows tripappamount 1180.25 with the ¥ sign and a thousands separator.
        assertTrue(out.contains("control tripamountlabelap: {text=¥1,180.25}"), out);
        assertTrue(out.contains("tripentry[0] seq=1, from=#75(Kunming), to=#76(Lhasa), tripappamount=1180.25"), out);
    }

    @Test
    void missingTripStillSetsTheBudgetFlags() {
        String out = HostRuns.run("bill_tripcard_norow");
        // Trip index 6 has no trip: the index label is still set and showbudget is still written,
        // but no expense rows are shown.
        assertTrue(out.contains("control tripindex: {text=6}"));
        assertFalse(out.contains("entryentity[0]"));
        assertTrue(out.contains("showbudget=1"));
    }

    @Test
    void reimbursementRowsOpenTheReimbursementEntryWithIconsFromTheContextPath() {
        String out = HostRuns.run("bill_tripcard", r -> {
            // Opened from er_tripreimbursebill at trip 0, the card builds its icon links from the
            // context path.
            r.getJSONObject("params").put("fromBill", "er_tripreimbursebill");
            r.getJSONObject("params").put("tripIndex", "0");
        });
        assertTrue(out.contains("show form: er_tripreimburse_entry VIEW {tripIndex=0, index=0}"));
        assertTrue(out.contains("expenseitempic=https://er.example.test/ierp/icons/air.png"));
        assertFalse(out.contains("showbudget"));
    }
}
