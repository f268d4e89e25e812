/*
 * Checks how the header expense item and date of the multi-expense trip reimbursement reach the
 * trip rows and their detail rows, through the web_tripmultiexpense runs. When ismultiexpitem is
 * unset, the header item is required and is copied down to every row. When it is set, new detail
 * rows get no item and the header follows the first detail row. The checks read the host's
 * printout, where each tripentry[i].entryentity[j] line shows a detail row's non-empty values.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class TripReimMulitExpensePluginTest {

    @Test
    void headerItemAndDateReachEveryTripAndDetailRow() {
        String out = HostRuns.run("web_tripmultiexpense");
        // Single-expense mode makes the header item required, and the header's item and date are
        // copied to each trip row and each detail row.
        assertTrue(out.contains("control headexpenseitem: {mustInput=true}"), out);
        assertTrue(out.contains("tripentry[0] seq=1, tripexpenseitem=#2(Taxi), triphappendate=2026-04-03"), out);
        assertTrue(out.contains("tripentry[0].entryentity[1] seq=2, travelcostdept=#120(North Admin), travelhappendate=2026-04-03, travelexpenseitem=#2(Taxi)"), out);
        // the new detail row (under the current trip row) takes the header's values
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[1] ", "seq=2", "travelquotactldept=#110(North Sales)",
                "travelcostdept=#110(North Sales)", "travelhappendate=2026-04-03", "travelcostcompany=#100(North Co)", "travelexpenseitem=#2(Taxi)"), out);
        // cost departments are the organizations of the bill's company
        assertTrue(out.contains("f7 travelcostdept: #100 #110 #120\n"), out);
    }

    @Test
    void itemPickerKeepsSharedItemsAndThoseOfTheDetailsCompany() {
        // The trailing newline makes the check exact: the picker shows these three items, in this
        // order, and no others.
        String out = HostRuns.run("web_tripmultiexpense_shareditem");
        assertTrue(out.contains("f7 travelexpenseitem: #83 #81 #85\n"), out);
    }

    @Test
    void multiExpenseBillLeavesNewRowsWithoutItemAndDeletingResetsTheHeader() {
        // Switches to multi-expense mode, adds one detail row under the current trip row and then
        // deletes detail row 0.
        String out = HostRuns.run("web_tripmultiexpense", r -> {
            r.getJSONObject("data").put("ismultiexpitem", true);
            r.put("events", JSONArray.parseArray("[[\"addRow\", \"entryentity\"], [\"deleteRow\", \"entryentity\", 0]]"));
        });
        // No mustInput state is printed, so the header item is not made required in this mode.
        assertFalse(out.contains("mustInput"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[0] ", "seq=2", "travelquotactldept=#110(North Sales)",
                "travelcostdept=#110(North Sales)", "travelhappendate=2026-04-01", "travelcostcompany=#100(North Co)"), out);
        // The row left at index 0 after the delete carries seq=2 and the header's departments,
        // company and date, but no item. The check is cut to that row's own line, so an item on a
        // later row cannot satisfy it.
        String newRow = out.substring(out.indexOf("tripentry[1].entryentity[0] "));
        assertFalse(newRow.substring(0, newRow.indexOf('\n')).contains("travelexpenseitem="), out);
        // the header item is reset to the first detail row of the first trip row
        assertTrue(out.contains("headexpenseitem=#1(Hotel)"), out);
    }

    @Test
    void switchingToSingleExpenseCopiesTheHeaderDown() {
        // Starts in multi-expense mode with header item 3, then switches multi-expense off.
        String out = HostRuns.run("web_tripmultiexpense", r -> {
            r.getJSONObject("data").put("ismultiexpitem", true);
            r.getJSONObject("data").put("headexpenseitem", 3);
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"ismultiexpitem\", false]]"));
        });
        assertTrue(out.contains("control headexpenseitem: {mustInput=true}"), out);
        assertTrue(out.contains("tripentry[1] seq=2, tripexpenseitem=#3(Meal), triphappendate=2026-04-01"), out);
        assertTrue(out.contains("tripentry[0].entryentity[1] seq=2, travelcostdept=#120(North Admin), travelhappendate=2026-04-01, travelexpenseitem=#3(Meal)"), out);
    }

    @Test
    void detailCostDeptDecidesQuotaDeptAndStartDateFillsOnlyAnEmptyHappenDate() {
        // Gives the first detail row of the second trip row a date, then sets that row's cost
        // department and the trip start date.
        String kept = HostRuns.run("web_tripmultiexpense", r -> {
            r.getJSONObject("data").getJSONArray("tripentry").getJSONObject(1).getJSONArray("entryentity").getJSONObject(0)
                    .put("travelhappendate", "2026-04-02");
            r.put("events", JSONArray.parseArray(
                    "[[\"setValue\", \"travelcostdept\", 110, 0], [\"setValue\", \"trip2startdate\", \"2026-04-09\", 0]]"));
        });
        // the current trip row is the second one
        String row = kept.substring(kept.indexOf("tripentry[1].entryentity[0]"));
        // The quota department follows the new cost department, 110.
        assertTrue(row.contains("travelquotactldept=#110(North Sales)"), kept);
        // The start date 2026-04-09 does not overwrite the date the row already had.
        assertTrue(row.contains("travelhappendate=2026-04-02"), kept);
        // Without a preset date, the same start date fills the empty happen date.
        String empty = HostRuns.run("web_tripmultiexpense", r -> r.put("events", JSONArray.parseArray(
                "[[\"setValue\", \"trip2startdate\", \"2026-04-09\", 0]]")));
        assertTrue(empty.substring(empty.indexOf("tripentry[1].entryentity[0]")).contains("travelhappendate=2026-04-09"), empty);
    }

    @Test
    void itemWithApplierQuotaUsesTheBillDepartment() {
        // Setting item 3 on detail row 0 makes that row's quota department the bill's department,
        // 120, while its cost department stays 210.
        String out = HostRuns.run("web_tripmultiexpense", r -> r.put("events", JSONArray.parseArray(
                "[[\"setValue\", \"travelexpenseitem\", 3, 0]]")));
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[0] ", "seq=1", "travelquotactldept=#120(North Admin)",
                "travelcostdept=#210(South Sales)"), out);
        // a change on the first detail row also becomes the header's item
        assertTrue(out.contains("headexpenseitem=#3(Meal)"), out);
    }
}
