/*
 * Tests the request page that edits one expense row of a trip. The row is copied from the bill
 * page two levels up, recalculated with the rate of the row's currency, and written back to the
 * trip it came from. The parent JSON nests the trip page, and within it the bill page, whose
 * pagecache decides the budget flag.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class TripReqCardGridDetailEntryEditPluginTest {

    @Test
    void editedRowIsRecalculatedWithTheNewCurrencysRate() {
        String out = HostRuns.run("bill_tripreqdetail");
        assertTrue(out.contains("tripentry[0] seq=2, to=#3(Singapore)"));
        // Worked: 60 × 7.8 = 468.
        assertTrue(out.contains("entrycurrency=#3, exchangerate=7.8, entryamount=468, orientryamount=60, "
                + "expenseitemiconmob=https://er.example.test/ierp/icons/hotel.png"));
        assertTrue(out.contains("amount=468,"));
        assertTrue(out.contains("showbudget=1"));
        assertTrue(out.contains("closed"));
    }

    @Test
    void editsGoBackToTheTripTheRowWasCopiedFrom() {
        String out = HostRuns.run("bill_tripreqdetail", r -> {
            JSONObject parent = r.getJSONObject("parent");
            // Makes the direct parent the bill form er_diy_intertripreqbill carrying the bill
            // page's data, and prints it, so the output shows which trip row received the edit.
            parent.put("form", "er_diy_intertripreqbill");
            parent.put("data", parent.getJSONObject("parent").getJSONObject("data"));
            r.put("showParent", true);
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"orientryamount\", 60, 0, 0]]"));
        });
        String page = out.substring(out.indexOf("== parent"));
        // The edited Hotel row lands in tripentry[1], while the Air ticket row of tripentry[0]
        // keeps its 100.
        assertTrue(HostRuns.hasLine(page, "tripentry[1].entryentity[0] ", "expenseitem=#12(Hotel)", "orientryamount=60"), out);
        assertTrue(HostRuns.hasLine(page, "tripentry[0].entryentity[0] ", "expenseitem=#11(Air ticket)", "orientryamount=100"), out);
    }

    @Test
    void clearedCurrencyIsPutBack() {
        String out = HostRuns.run("bill_tripreqdetail_nocurrency");
        // The cleared currency is put back as #2 at 7.1: 50 × 7.1 = 355.
        assertTrue(out.contains("entrycurrency=#2, exchangerate=7.1, entryamount=355, orientryamount=50"));
    }

    @Test
    void viewStatusTakesTheTripIndexAsPassed() {
        String out = HostRuns.run("bill_tripreqdetail", r -> {
            // In VIEW with no events, the trip index is used as passed, so the first trip (seq 1)
            // is shown instead of the second.
            r.put("status", "VIEW");
            r.remove("events");
        });
        assertTrue(out.contains("tripentry[0] seq=1, to=#2(Shanghai)"));
        assertTrue(out.contains("expenseitem=#11(Air ticket)"));
    }

    @Test
    void budgetStaysHiddenUnlessTheBillPageShowsIt() {
        // Removing this key from the bill page's pagecache leaves showbudget at 0.
        String out = HostRuns.run("bill_tripreqdetail", r -> r.getJSONObject("parent").getJSONObject("parent")
                .getJSONObject("pagecache").remove("enable_query_budget_and_show_budget"));
        assertTrue(out.contains("showbudget=0"));
    }

    @Test
    void withoutTheBillPageNothingIsCopied() {
        String out = HostRuns.run("bill_tripreqdetail", r -> {
            // With no parent at all, no trip row is copied and no budget flag is printed.
            r.remove("parent");
            r.remove("events");
        });
        assertFalse(out.contains("tripentry[0]"));
        assertFalse(out.contains("showbudget"));
    }
}
