/*
 * Checks the mobile bill lists and their push buttons through HostRuns scenarios. Each list test
 * slices the printed list section and compares rows. The rows show the next auditor, destinations
 * and three booking flags, and data permission filters them. The push test loads three project
 * bills into the database and pushes each one in turn.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class ErBillAddWorkflowInfoMobPluginTest {

    /**
     * Returns the text from "== list " up to "== store"; if either marker is absent, indexOf gives
     * −1 and substring throws.
     */
    private static String list(String out) {
        return out.substring(out.indexOf("== list "), out.indexOf("== store"));
    }

    @Test
    void tripRequestRowsShowNextAuditorAndBookingFlags() {
        // Row 83, status A, prints no nextauditor and row 84, status E, prints Approved;
        // isenableserver and isloanbook are true on every row, while isnoapprovebook varies.
        assertEquals("== list er_tripreqbill\n"
                + "id=81, billstatus=B, applier=#1(Ann), billno=SQ-81, nextauditor=Carl | Dept head, isenableserver=true, isnoapprovebook=false, isloanbook=true\n"
                + "id=82, billstatus=C, applier=#2(Bob), billno=SQ-82, nextauditor=Finance, isenableserver=true, isnoapprovebook=true, isloanbook=true\n"
                + "id=83, billstatus=A, applier=#1(Ann), billno=SQ-83, isenableserver=true, isnoapprovebook=false, isloanbook=true\n"
                + "id=84, billstatus=E, applier=#2(Bob), billno=SQ-84, nextauditor=Approved, isenableserver=true, isnoapprovebook=true, isloanbook=true\n",
                list(HostRuns.run("mobile_billworkflowinfo")));
    }

    @Test
    void tripRequestRowsOfTheInterListShowTheirDestinations() {
        String out = HostRuns.run("mobile_billworkflowinfo_inter");
        // A request with several destinations prints them joined with ", ", as Chengdu, Xiamen.
        assertTrue(list(out).contains("billno=CCSQ-571, rfrom=Chengdu, Xiamen\n") && list(out).contains("billno=CCSQ-572, rfrom=Harbin\n"), out);
    }

    @Test
    void withoutSuppliersOrLoanSettingBookingIsOff() {
        // Removing er_biz_info and er_trip_syncconfig turns all three flags false while the next
        // auditor is still shown.
        String out = HostRuns.run("mobile_billworkflowinfo", r -> {
            r.getJSONObject("db").remove("er_biz_info");
            r.getJSONObject("db").remove("er_trip_syncconfig");
        });
        assertTrue(list(out).contains("SQ-81, nextauditor=Carl | Dept head, isenableserver=false, isnoapprovebook=false, isloanbook=false"), out);
    }

    @Test
    void dataPermissionKeepsTheRowsTheUsersRuleAllows() {
        String out = HostRuns.run("mobile_billworkflowinfo", r -> {
            // The datapermission param and a view rule filtering applier = 1 for user 1 keep only
            // Ann's rows, 81 and 83.
            r.put("params", JSON.parseObject("{\"datapermission\": \"true\"}"));
            r.getJSONObject("db").put("perm_operationrule",
                    JSON.parseArray("[{\"user\": 1, \"entity\": \"er_tripreqbill\", \"permitem\": \"view\", \"filter\": \"applier = 1\"}]"));
        });
        assertTrue(list(out).contains("SQ-81") && list(out).contains("SQ-83"), out);
        assertFalse(list(out).contains("SQ-82") || list(out).contains("SQ-84"), out);
    }

    @Test
    void projectSpanningSeveralUnitsOrCostCompaniesIsNotPushedOnMobile() {
        // Bill 91 has units 5 and 0 under one cost company, 100; bill 92 has one unit, 5, under
        // cost companies 100 and 200; bill 93 has a single row.
        String db = "[{\"id\": 91, \"billno\": \"LX-91\", \"expenseentryentity\": [{\"id\": 1, \"entrywlunit\": 5, \"entrycostcompany\": 100},"
                + " {\"id\": 2, \"entrywlunit\": 0, \"entrycostcompany\": 100}]},"
                + "{\"id\": 92, \"billno\": \"LX-92\", \"expenseentryentity\": [{\"id\": 3, \"entrywlunit\": 5, \"entrycostcompany\": 100},"
                + " {\"id\": 4, \"entrywlunit\": 5, \"entrycostcompany\": 200}]},"
                + "{\"id\": 93, \"billno\": \"LX-93\", \"expenseentryentity\": [{\"id\": 5, \"entrywlunit\": 5, \"entrycostcompany\": 100}]}]";
        String out = HostRuns.run("mobile_billworkflowinfo", r -> {
            r.put("form", "er_applyprojectbill_moblist");
            r.getJSONObject("db").put("er_applyprojectbill", JSON.parseArray(db));
            r.put("events", JSON.parseArray("[[\"selectList\", \"billlistap\", [91]], [\"click\", \"btn_pushpulicreim\"],"
                    + "[\"selectList\", \"billlistap\", [92]], [\"click\", \"btn_pushpulicreim\"],"
                    + "[\"selectList\", \"billlistap\", [93]], [\"click\", \"btn_pushpulicreim\"]]"));
        });
        // The pushes of 91 and 92 each print one error, first for units and then for cost
        // companies; 93 adds no error before the list output.
        assertTrue(out.contains("== view er_applyprojectbill_moblist\nerror: 移动端不支持立项多往来单位报销，请前往PC端进行操作。\n"
                + "error: 移动端不支持立项多核算组织报销，请前往PC端进行操作。\nlist billlistap:"), out);
    }
}
