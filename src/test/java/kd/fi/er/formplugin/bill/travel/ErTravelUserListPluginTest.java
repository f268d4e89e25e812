/*
 * Checks the mobile applier picker, which sends JSON pages (init, org, search) to customcontrolap
 * and returns a chosen user and department to the parent form. The runs cover the home page with
 * the user's own departments, consignors and selection, drill-down and search, and blank inputs.
 * They also cover the placeholder root when there is no start org, confirmation when the
 * department changes base currency, people-only versus prefix search, and which entrustments count
 * as valid for consignors.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ErTravelUserListPluginTest {

    private static void events(JSONObject run, String events) {
        run.put("events", JSONArray.parseArray(events));
    }

    /** The first page of this type the picker sent to its control. */
    private static String page(String out, String pageType) {
        // Scans line by line and returns the first match or "", so a missing page fails a contains
        // assertion instead of throwing.
        for (String line : out.split("\n")) {
            if (line.startsWith("control customcontrolap data: ") && line.contains("\"pageType\":\"" + pageType + "\"")) {
                return line;
            }
        }
        return "";
    }

    @Test
    void applierIsPickedWithHisDepartmentAfterDrillingDownAndSearching() {
        String out = HostRuns.run("bill_traveluserlist");
        String home = page(out, "init");
        // The home page lists consignors, the orgs under root 10 with their long numbers, and the
        // current selection of user 7 in department 12.
        assertTrue(home.contains("\"consignors\":[{\"dpt\":\"IT dept\",\"dptId\":\"13\""));
        assertTrue(home.contains("\"orgs\":[{\"hc\":false,\"hp\":true,\"id\":\"12\",\"longNumber\":\"SZ!SZ01\",\"name\":\"Finance dept\"},"
                + "{\"hc\":false,\"hp\":true,\"id\":\"13\",\"longNumber\":\"SZ!SZ02\",\"name\":\"IT dept\"}]"));
        assertTrue(home.contains("\"rootOrg\":{\"hc\":false,\"hp\":false,\"id\":\"10\",\"name\":\"Shenzhen Co\"}"));
        assertTrue(home.contains("\"selected\":[{\"dptId\":\"12\",\"id\":\"7\"}]"));
        String org = page(out, "org");
        // The org page for department 13 lists only that department's members; a user without a
        // picture gets the bare base URL as headUrl.
        assertTrue(org.contains("\"members\":[{\"dpt\":\"IT dept\",\"dptId\":\"13\",\"headUrl\":\"https://expense.example/ierp/\",\"id\":\"5\""));
        assertFalse(org.contains("Qian"));
        String search = page(out, "search");
        assertTrue(search.contains("\"position\":\"Engineer\"") && search.contains("\"position\":\"Architect\""));
        // The returned line carries user 9 in department 12, and the form closes right after it.
        assertTrue(out.contains("returned: [{\"dptId\":12,\"id\":9}]\nclosed"));
    }

    @Test
    void blankOrgIsIgnoredAndBlankSelectionClosesWithoutAnswer() {
        String out = HostRuns.run("bill_traveluserlist_missing");
        assertTrue(page(out, "init").contains("\"members\":[{\"dpt\":\"Finance dept\",\"dptId\":\"12\","
                + "\"headUrl\":\"https://expense.example/ierp/img/li.png\",\"id\":\"7\""));
        // The blank org tap sends no org page, and the blank selection closes without returning
        // anything.
        assertFalse(out.contains("\"pageType\":\"org\""));
        assertTrue(out.contains("closed"));
        assertFalse(out.contains("returned:"));
    }

    @Test
    void withoutARootOrgTheHomePageListsTheUsersWithoutDepartment() {
        String out = HostRuns.run("bill_traveluserlist_missing", r -> {
            r.getJSONObject("params").put("initOrgId", "99");
            r.getJSONObject("db").getJSONArray("bos_user").add(JSONObject.parseObject(
                    "{\"id\": 4, \"number\": \"u04\", \"name\": \"Wu\", \"phone\": \"135\", \"enable\": true}"));
            r.remove("events");
        });
        String home = page(out, "init");
        // With start org 99 outside the range, the root becomes the placeholder with id 0, and
        // users without a department are listed.
        assertTrue(home.contains("\"rootOrg\":{\"hc\":false,\"hp\":false,\"id\":\"0\",\"name\":\"未分配部门\"}"), out);
        assertTrue(home.contains("\"members\":[{\"headUrl\":\"https://expense.example/ierp/\",\"id\":\"4\",\"name\":\"Wu\"}]"), out);
    }

    @Test
    void departmentOfAnotherBaseCurrencyIsReturnedOnlyAfterYes() {
        // The parent bill uses currency 2 while user 5's department 13 uses another currency, so
        // confirming asks first. choose_userOrg is cleared for both Yes and Cancel.
        for (String answer : new String[]{"Yes", "Cancel"}) {
            String out = HostRuns.run("bill_traveluserlist", r -> {
                r.getJSONObject("parent").getJSONObject("data").put("currency", 2);
                r.getJSONObject("db").getJSONArray("bd_currency").add(JSONObject.parseObject("{\"id\": 2, \"name\": \"USD\"}"));
                r.put("pagecache", JSONArray.parseArray("[\"choose_userOrg\"]"));
                events(r, "[[\"custom\", \"customcontrolap\", \"confrim\", \"[{\\\"id\\\": 5, \\\"dptId\\\": 13}]\"],"
                        + " [\"confirm\", \"confrim\", \"" + answer + "\"]]");
            });
            assertTrue(out.contains("confirm: 变更申请人将导致本位币改变，已填写信息将清空。是否确认切换？ [confrim]"));
            assertTrue(out.contains("pagecache choose_userOrg=null"));
            // Equality of the two booleans requires a return after Yes and none after Cancel.
            assertTrue("Yes".equals(answer) == out.contains("returned: [{\"dptId\":13,\"id\":5}]\nclosed"), answer);
        }
    }

    @Test
    void peopleOnlySearchLeavesOutPartTimePostsAndPrefixModeMatchesTheStart() {
        // In people-only mode "Zh" finds only the primary post, so the part-time Architect post is
        // left out.
        String out = HostRuns.run("bill_traveluserlist_missing", r -> events(r,
                "[[\"custom\", \"customcontrolap\", \"search\", \"Zh\"]]"));
        String search = page(out, "search");
        assertTrue(search.contains("\"position\":\"Engineer\""));
        assertFalse(search.contains("Architect"));

        // Search type "2" switches to prefix matching, so "ou" matches no name start; the default
        // fuzzy mode finds a name that contains "ou".
        String prefix = HostRuns.run("bill_traveluserlist_missing", r -> {
            r.put("sysparams", JSONObject.parseObject("{\"bos_user.searchtype\": \"2\"}"));
            events(r, "[[\"custom\", \"customcontrolap\", \"search\", \"ou\"]]");
        });
        assertTrue(page(prefix, "search").contains("\"searchData\":[]"));
        String fuzzy = HostRuns.run("bill_traveluserlist_missing", r -> events(r,
                "[[\"custom\", \"customcontrolap\", \"search\", \"ou\"]]"));
        assertTrue(page(fuzzy, "search").contains("\"name\":\"Zhou\""));
    }

    @Test
    void consignorsComeOnlyFromEntrustmentsValidTodayForThisBillType() {
        // With onlyConsigner the home page holds the user's own posts and the consignors, and the
        // root carries only its two flags.
        String out = HostRuns.run("bill_traveluserlist", r -> {
            r.getJSONObject("params").put("onlyConsigner", true);
            events(r, "[]");
        });
        String home = page(out, "init");
        assertTrue(home.contains("\"myself\":[{\"dpt\":\"Finance dept\",\"dptId\":\"12\""));
        assertTrue(home.contains("\"consignors\":[{\"dpt\":\"IT dept\",\"dptId\":\"13\""));
        assertTrue(home.contains("\"rootOrg\":{\"hc\":false,\"hp\":false}"));

        // An entrustment whose end date is before the run's day is dropped.
        String expired = HostRuns.run("bill_traveluserlist", r -> {
            r.getJSONObject("params").put("onlyConsigner", true);
            r.getJSONObject("db").getJSONArray("er_entrustreimburse").getJSONObject(0).put("enddate", "2026-12-15");
            events(r, "[]");
        });
        assertTrue(page(expired, "init").contains("\"consignors\":[]"));
        // With now on the end date itself, the entrustment still counts, so the end date is
        // included for the whole day.
        String lastDay = HostRuns.run("bill_traveluserlist", r -> {
            r.getJSONObject("params").put("onlyConsigner", true);
            r.put("now", "2026-12-16 10:30:00");
            r.getJSONObject("db").getJSONArray("er_entrustreimburse").getJSONObject(0).put("enddate", "2026-12-16");
            events(r, "[]");
        });
        assertTrue(page(lastDay, "init").contains("\"consignors\":[{\"dpt\":\"IT dept\",\"dptId\":\"13\""), lastDay);
        // Changing the bill type number makes the entrustment apply to another bill type, so no
        // consignor is listed.
        String otherType = HostRuns.run("bill_traveluserlist", r -> {
            r.getJSONObject("params").put("onlyConsigner", true);
            r.getJSONObject("db").getJSONArray("er_billtype").getJSONObject(0).put("number", "er_dailyreimbursebill_BT");
            events(r, "[]");
        });
        assertTrue(page(otherType, "init").contains("\"consignors\":[]"));
    }

    @Test
    void startOrganizationOutsideTheRangeGivesThePlaceholderRootWhenThereArePeople() {
        String out = HostRuns.run("bill_traveluserlist_missing", r -> {
            r.getJSONObject("params").put("initOrgId", "99");
            r.getJSONObject("db").getJSONArray("bos_user").add(JSONObject.parseObject(
                    "{\"id\": 4, \"number\": \"u04\", \"name\": \"Wu\", \"enable\": true}"));
            // Tapping org "0", the placeholder root, is the event checked by the second page
            // assertion.
            events(r, "[[\"custom\", \"customcontrolap\", \"org\", \"0\"]]");
        });
        assertTrue(page(out, "init").contains("\"rootOrg\":{\"hc\":false,\"hp\":false,\"id\":\"0\",\"name\":\"未分配部门\"}"));
        // tapping the placeholder root sends the home page again (as an "org" page)
        assertTrue(page(out, "org").contains("\"rootOrg\":{\"hc\":false,\"hp\":false,\"id\":\"0\",\"name\":\"未分配部门\"}"));
    }
}
