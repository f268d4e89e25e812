/*
 * Checks adding expense rows to a mobile project apply bill in the daily_applyproject_entry
 * scenario. Rows are copied from the parent's data. The unit (entrywlunit) is dropped when the
 * parent's cost company may not use it. The sysparams er.10.publiccurrentunit and
 * er.10.unitshowtype decide whether a row keeps its own unit or takes the parent's.
 */
package kd.fi.er.formplugin.daily.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class ErApplyProjectAddEntryTest {

    /**
     * Returns an empty string when the row is not in the output, so a contains check on a missing
     * row is false.
     */
    private static String row(String out, int i) {
        return java.util.Arrays.stream(out.split("\n")).filter(l -> l.startsWith("expenseentryentity[" + i + "]"))
                .findFirst().orElse("");
    }

    @Test
    void copiesTheParentRowAndDropsAUnitTheNewCostCompanyCannotUse() {
        String out = HostRuns.run("daily_applyproject_entry");
        // The copied row carries the parent's unit Beta, its expense item, its unit type and its
        // project type.
        assertTrue(out.contains("wlunit=#6(Beta), expenseitem=Catering, wltype=bd_supplier, projecttype=P-RD"), out);
        assertFalse(row(out, 0).contains("entrywlunit"), out);
        assertTrue(row(out, 1).contains("entrywlunit=#5(Acme)"), out);
    }

    @Test
    void unitIsKeptUnlessTheCompanyUsesCostCompanyUnits() {
        // Value 2 for this parameter turns off the cost-company unit check, so row 0 keeps Acme.
        String out = HostRuns.run("daily_applyproject_entry", r -> r.getJSONObject("sysparams").put("er.10.publiccurrentunit", "2"));
        assertTrue(row(out, 0).contains("entrywlunit=#5(Acme)"), out);
    }

    @Test
    void clearingTheCostCompanyClearsTheUnitButOtherUnitTypesStay() {
        String out = HostRuns.run("daily_applyproject_entry", r -> {
            JSONArray events = r.getJSONArray("events");
            // This sets the first event's value to null, which clears the cost company.
            events.getJSONArray(0).set(2, null);
            r.getJSONObject("data").getJSONArray("expenseentryentity").getJSONObject(1).put("entrywltype", "bos_user");
            // After the unit type of row 1 becomes bos_user, clearing the company must leave that
            // row's unit alone.
            events.getJSONArray(1).set(2, 20);
        });
        assertFalse(row(out, 0).contains("entrywlunit"), out);
        assertTrue(row(out, 1).contains("entrywlunit=#5(Acme)"), out);
    }

    @Test
    void headUnitModeWritesTheParentUnitToEveryRow() {
        String out = HostRuns.run("daily_applyproject_entry", r -> {
            // Value 1 selects head-unit mode, and only an addRow event is run. All three rows must
            // carry Beta, while the head line without a unit of its own must not appear.
            r.getJSONObject("sysparams").put("er.10.unitshowtype", "1");
            r.remove("events");
            r.put("events", JSONArray.parseArray("[[\"addRow\", \"expenseentryentity\"]]"));
        });
        for (int i = 0; i < 3; i++) {
            assertTrue(row(out, i).contains("entrywlunit=#6(Beta)"), out);
        }
        assertFalse(out.contains("wlunit=#6(Beta), expenseitem"), out);
    }

    @Test
    void parentWithoutCompanySkipsTheUnitCheck() {
        // Without a company on the parent there is nothing to check against, so row 0 keeps Acme.
        String out = HostRuns.run("daily_applyproject_entry", r -> r.getJSONObject("parent").getJSONObject("data").remove("company"));
        assertTrue(row(out, 0).contains("entrywlunit=#5(Acme)"), out);
    }
}
