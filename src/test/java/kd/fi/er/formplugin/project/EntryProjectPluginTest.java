/*
 * Tests how projects (std_project) are filled and offered on expense and trip entry rows. Each
 * test runs a recorded HostRuns scenario, project_dailyreim or project_tripentry, and searches the
 * printed output. Some tests first pass a consumer that edits the scenario JSON: it removes
 * sysparams, services or params, appends an event, or adds database rows. Each "f7 std_project"
 * line lists the record ids a project lookup offers, and each entry line dumps one row's fields.
 */
package kd.fi.er.formplugin.project;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class EntryProjectPluginTest {

    @Test
    void dailyExpenseProjectsFollowCompanyTeamAndDefault() {
        String out = HostRuns.run("project_dailyreim");
        // The lookup line appears twice in a row, and both times only projects 301 and 303 are
        // offered.
        assertTrue(out.contains("f7 std_project: #301 #303\nf7 std_project: #301 #303\n"), out);
        assertTrue(out.contains("expenseentryentity[0] seq=1, reimburser=#2(Bob), std_project=#301(Depot), entrycostcompany=#200"), out);
        assertTrue(out.contains("expenseentryentity[1] seq=2, entrycostcompany=#200(South Co), expenseamount=80"), out);
        assertTrue(out.contains("expenseentryentity[2] seq=3, std_project=#301(Depot)"), out);
    }

    @Test
    void tripEntryProjectsFollowCompanyAndPermittedProjects() {
        String out = HostRuns.run("project_tripentry");
        assertTrue(out.contains("f7 std_project: #301 #302\n"), out);
        assertTrue(out.contains("tripentry[0] seq=1, std_project=#301(Depot)"), out);
        assertTrue(out.contains("tripentry[1] seq=2, entrycostcompany=#200(South Co)\n"), out);
    }

    @Test
    void onlyTheFirstCompanyChangeAfterAnAddKeepsTheProject() {
        // Appends a setValue of entrycostcompany to 100 on row index 2. Row 0 keeps project 301,
        // but row 2 ends with company 100 and no std_project, because its dump ends right after
        // that field.
        String out = HostRuns.run("project_dailyreim", r -> r.getJSONArray("events")
                .add(JSON.parseArray("[\"setValue\", \"entrycostcompany\", 100, 2]")));
        assertTrue(out.contains("expenseentryentity[0] seq=1, reimburser=#2(Bob), std_project=#301(Depot)"), out);
        assertTrue(out.contains("expenseentryentity[2] seq=3, entrycostcompany=#100(North Co)\n"), out);
    }

    @Test
    void dailyLookupIsOpenOutsideXkMode() {
        // With sysparams removed, all four projects 301 to 304 are offered, against 301 and 303 in
        // the default run.
        String out = HostRuns.run("project_dailyreim", r -> r.remove("sysparams"));
        assertTrue(out.contains("f7 std_project: #301 #302 #303 #304\n"), out);
    }

    @Test
    void withoutProjectCloudAnswerOnlyCompanyProjectsShow() {
        // Dropping services leaves only project 301, where the trip scenario otherwise offers 301
        // and 302.
        String out = HostRuns.run("project_tripentry", r -> r.remove("services"));
        assertTrue(out.contains("f7 std_project: #301\n"), out);
    }

    @Test
    void businessOrganizationOfTheRuleRowNarrowsTheLookup() {
        String out = HostRuns.run("project_dailyreim", r -> {
            // Gives the project at index 2 business organization 9, seeds that organization, and
            // sets the same value on the rule row. Both lookups then offer only 303.
            r.getJSONObject("db").getJSONArray("bd_project").getJSONObject(2).put("mpmbizopreg", 9);
            r.getJSONObject("db").put("bd_bizopreg", JSON.parseArray("[{\"id\": 9, \"name\": \"East unit\"}]"));
            r.getJSONObject("data").put("expenseentryentity_rule", JSON.parseArray("[{\"entrympmbizopreg_comrule\": 9}]"));
        });
        assertTrue(out.contains("f7 std_project: #303\nf7 std_project: #303\n"), out);
    }

    @Test
    void withoutProjectParameterRowsStayEmpty() {
        String out = HostRuns.run("project_tripentry", r -> r.remove("params"));
        // No row dump may carry any std_project value, so the check looks for the bare
        // "std_project=#" prefix.
        assertTrue(!out.contains("std_project=#"), out);
    }
}
