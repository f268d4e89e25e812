/*
 * Drives the tripreq_merge scenario, where several trip requests are pushed into one target, and
 * checks the merge rules from the printed bills. Requests with different cost-bearing companies
 * are refused with a message that lists each request's company. Differing appliers are replaced by
 * Zhou's data, and a push of a single request is left as mapped. Sysparams, an edited bill with
 * new pushed ids, and the removed config each switch one rule.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripReqMergePushDownPluginTest {

    @Test
    void mergedRequestsOfDifferentCostCompaniesAreRefusedAndOfDifferentAppliersTakeTheCurrentUser() {
        String out = HostRuns.run("tripreq_merge");
        // The failure message names each merged request together with its own cost-bearing
        // company.
        assertTrue(out.contains("push failed: 不允许合并下推。要求表头[费用承担公司]必须一致，但选中的申请单存在差异：\n"
                + "- 申请单【TR-21】的费用承担公司为【Shenzhen Co】\n- 申请单【TR-22】的费用承担公司为【Beijing Co】\n"), out);
        assertTrue(hasAll(out, "billno=TR-21", "applierpositionstr=Manager", "applier=#9(Zhou)", "costdept=#13(IT dept)",
                "org=#13(IT dept)", "costcompany=#10(Shenzhen Co)", "tel=138", "company=#10(Shenzhen Co)"), out);
        // a single request is no merge: nothing is checked or replaced
        assertTrue(hasAll(out, "billno=TR-22", "applier=#8(Wang)", "costdept=#12(Finance dept)", "org=#12(Finance dept)",
                "costcompany=#11(Beijing Co)", "company=#10(Shenzhen Co)"), out);
    }

    @Test
    void companyShowingCostBearersUnboundSkipsTheCostCompanyCheck() {
        // Setting er.10.expenseassumeshowtypes to 2 drops the cost-company refusal, but the
        // applier is still replaced by Zhou.
        String out = HostRuns.run("tripreq_merge", r -> r.put("sysparams",
                new JSONObject().fluentPut("er.10.expenseassumeshowtypes", "2")));
        assertFalse(out.contains("push failed"), out);
        assertTrue(hasAll(out, "billno=TR-21", "applier=#9(Zhou)", "costdept=#13(IT dept)", "org=#13(IT dept)",
                "costcompany=#10(Shenzhen Co)"), out);
    }

    @Test
    void sameApplierDataKeepTheMappedValues() {
        String out = HostRuns.run("tripreq_merge", r -> {
            JSONArray bills = r.getJSONObject("db").getJSONArray("er_tripreqbill");
            // Giving request 23 applier 7 and pushing it together with 21 makes the appliers
            // equal, so Li and Finance dept stay and Zhou never appears.
            bills.getJSONObject(2).put("applier", 7);
            r.put("events", JSONArray.parseArray("[[\"push\", [21, 23]]]"));
        });
        assertTrue(hasAll(out, "billno=TR-21", "applier=#7(Li)", "costdept=#12(Finance dept)", "org=#12(Finance dept)",
                "costcompany=#10(Shenzhen Co)", "company=#10(Shenzhen Co)"), out);
        assertFalse(out.contains("Zhou"), out);
    }

    @Test
    void mergePushDownSwitchedOffKeepsWhatTheMappingMade() {
        // Without the config object the merge push goes ahead with no checks, and nothing is
        // replaced by Zhou.
        String out = HostRuns.run("tripreq_merge", r -> r.remove("config"));
        assertFalse(out.contains("push failed"), out);
        assertFalse(out.contains("Zhou"), out);
    }

    /** Whether the printed bill line holding the key shows every value (in whatever order its fields print). */
    private static boolean hasAll(String out, String key, String... values) {
        for (String line : out.split("\n")) {
            if (line.contains(key)) {
                boolean all = true;
                for (String v : values) {
                    // Wrapping the line in ", " and "," makes each value match a whole
                    // comma-separated field. So applier=#9(Zhou) cannot match inside
                    // applierpositionstr, and tel=138 cannot match tel=1380. Only the line's first
                    // field or a field that follows ", " can match.
                    all &= (", " + line + ",").contains(", " + v + ",");
                }
                // Returns on the first line that holds the key and every value. A line with the
                // key but a missing value is skipped, and the lines after it are still tried.
                if (all) {
                    return true;
                }
            }
        }
        // Reached when no line qualifies, which includes empty output.
        return false;
    }
}
