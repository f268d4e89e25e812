/*
 * Drives the payee list filter of "web_payeeorgfilter". The createorg column becomes a single,
 * must-input filter that offers only the companies the user may query, with its f7 limited to
 * pattern types 1 and 2. It is preselected with the company of the user's department, and the last
 * searched company is kept in the page cache. Tests vary the org tree, the user's department,
 * permissions, the xkmode and fullapps parameters and the app.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class PayeeListOrgFilterPluginTest {

    @Test
    void createOrgFilterOffersPermittedCompaniesAndRemembersTheSearch() {
        String out = HostRuns.run("web_payeeorgfilter");
        assertTrue(out.contains("filters [createorg(创建组织) single must-input, enable]"), out);
        assertTrue(out.contains("filter createorg items [100=North Co, 200=South Co]"), out);
        // Company 100 is preselected because the user's department lies under it.
        assertTrue(out.contains("filter createorg = 100"), out);
        assertTrue(out.contains("filter f7 createorg.id: [orgpattern.patterntype in [1, 2]]"), out);
        // The cached 200 comes from the run's search, not from the preselection.
        assertTrue(out.contains("pagecache payeecreateorg=200"), out);
        // The rows follow the preselected company 100, so the payee of another company is left
        // out.
        assertTrue(out.contains("id=1, createorg=#100(North Co), enable=1, name=Ann Lee\nid=3,"), out);
        assertFalse(out.contains("Bob Ma"), out);
        assertTrue(out.contains("er: {erpayeeimport_1accounttenant=em;er_payeer}"), out);
    }

    @Test
    void defaultCompanyMustBeOfferedElseFirstItemOrNone() {
        // the user's department belongs to a company the user may not query: no preselection
        String other = HostRuns.run("web_payeeorgfilter", r -> {
            // Moving the second org under company 300, which is not offered, removes the
            // preselection. The cache then holds 300, and the list is no longer narrowed.
            db(r).getJSONArray("bos_org").getJSONObject(1).put("parent", 300);
            r.put("events", new JSONArray());
        });
        assertFalse(other.contains("filter createorg = "), other);
        assertTrue(other.contains("pagecache payeecreateorg=300"), other);
        assertTrue(other.contains("Bob Ma"), other);
        // a user without a department gets the first offered company
        String noDept = HostRuns.run("web_payeeorgfilter", r -> {
            // Without entryentity the user has no department, so the first offered company, 100,
            // is preselected.
            db(r).getJSONArray("bos_user").getJSONObject(0).remove("entryentity");
            r.put("events", new JSONArray());
        });
        assertTrue(noDept.contains("filter createorg = 100"), noDept);
    }

    @Test
    void allOrganizationPermissionMakesTheColumnOptional() {
        // An allorg permission on er_payeer for user 1 drops the must-input flag from the column.
        String out = HostRuns.run("web_payeeorgfilter", r -> db(r).getJSONArray("perm_userorg")
                .add(new JSONObject().fluentPut("user", 1).fluentPut("entity", "er_payeer").fluentPut("allorg", true)));
        assertTrue(out.contains("filters [createorg(创建组织) single, enable]"), out);
    }

    @Test
    void xkModeKeepsUseOrgColumnAndRemembersUseOrg() {
        String out = HostRuns.run("web_payeeorgfilter", r -> {
            // In xk mode no createorg filter column is built. The useorg.id column offers the same
            // companies, and its search is cached as payeeuseorg.
            r.put("sysparams", new JSONObject().fluentPut("xkmode", "true"));
            r.put("events", JSONArray.parseArray("[[\"search\", {\"useorg.id\": 200}]]"));
        });
        assertFalse(out.contains("filters ["), out);
        assertTrue(out.contains("filter useorg.id items [100=North Co, 200=South Co]"), out);
        assertTrue(out.contains("pagecache payeeuseorg=200"), out);
    }

    @Test
    void personalAppsHideImportAndGlobalAppsGetNoCompanyFilter() {
        String out = HostRuns.run("web_payeeorgfilter", r -> {
            // App exp, listed in fullapps, hides the import button and gets only the enable
            // filter.
            r.put("app", "exp");
            r.put("sysparams", new JSONObject().fluentPut("fullapps", "exp,tra"));
            r.put("events", new JSONArray());
        });
        assertTrue(out.contains("control importdata: {visible=false}"), out);
        assertFalse(out.contains("createorg(创建组织)"), out);
        assertTrue(out.contains("filters [enable]"), out);
    }

    /**
     * Shortcut to the scenario's db object, whose tables the tests edit before the run.
     */
    private static JSONObject db(JSONObject run) {
        return run.getJSONObject("db");
    }
}
