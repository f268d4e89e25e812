/*
 * Tests what clicking contract and project links on expense and contract rows does: open a
 * contract or project bill, or report that it is missing. Runs of publicbiz_hyperlink are cut by
 * view to their action lines and compared exactly. Variants set the relation-by-code parameter,
 * xkmode, a project-cloud pay item, or edited row values.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ExpenseEntryHyperlinkEditTest {

    /**
     * Returns the text between the first newline and the "== data" marker, where the run prints
     * its UI actions. For "h\nshow x\n== data" it returns "show x\n". Both markers must be
     * present.
     */
    private static String view(String out) {
        return out.substring(out.indexOf('\n') + 1, out.indexOf("== data"));
    }

    @Test
    void linksOpenContractsAndProjectsOrTellWhatIsMissing() {
        String out = HostRuns.run("publicbiz_hyperlink");
        // The recorded clicks give five actions in order: three form openings, then a tip for a
        // missing contract and an error for a missing project bill.
        assertEquals("show form: er_contractbill VIEW pk 52\nshow form: er_applyprojectbill VIEW pk 71\n"
                + "show form: er_contractbill VIEW pk 51\ntip: 该合同不存在，请确认。\nerror: 该立项单不存在，请确认。\n", view(out));
    }

    @Test
    void companyRelatingByContractCodeMatchesTheCode() {
        String out = HostRuns.run("publicbiz_hyperlink", r -> {
            // Relation parameter 1 with contract number C-A on row 0 opens contract 51, and the
            // output holds that single action.
            r.put("sysparams", JSON.parseObject("{\"er.100.relationcontract\": \"1\"}"));
            r.put("events", JSON.parseArray("[[\"hyperLink\", \"entrycontractno\", 0]]"));
            row(r, 0).put("entrycontractno", "C-A");
        });
        assertEquals("show form: er_contractbill VIEW pk 51\n", view(out));
    }

    @Test
    void otherSourcesTryTheProjectCloudContractFirstExceptInXkMode() {
        // Seeds a pay item whose contract is 61 with number HT-0051, and clicks row 1, which
        // carries that number. By default contract 61 opens as pmct_outcontract; with xkmode true,
        // er_contractbill 51 opens instead.
        java.util.function.Consumer<JSONObject> payItem = r -> {
            r.getJSONObject("db").put("pmbs_contractpayitem",
                    JSON.parseArray("[{\"id\": 1, \"contract\": {\"id\": 61, \"billno\": \"HT-0051\"}}]"));
            r.put("events", JSON.parseArray("[[\"hyperLink\", \"entrycontractno\", 1]]"));
            row(r, 1).put("entrycontractno", "HT-0051");
        };
        assertEquals("show form: pmct_outcontract VIEW pk 61\n", view(HostRuns.run("publicbiz_hyperlink", payItem)));
        String xk = HostRuns.run("publicbiz_hyperlink", payItem.andThen(
                r -> r.put("sysparams", JSON.parseObject("{\"xkmode\": \"true\"}"))));
        assertEquals("show form: er_contractbill VIEW pk 51\n", view(xk));
    }

    @Test
    void contractRowIdWinsOverTheNumber() {
        String out = HostRuns.run("publicbiz_hyperlink", r -> {
            // Changes the stored contract row's code to C-B and clicks contractcode on row 0;
            // contract 51 still opens.
            r.put("events", JSON.parseArray("[[\"hyperLink\", \"contractcode\", 0]]"));
            r.getJSONObject("db").getJSONArray("er_publicreimbursebill").getJSONObject(0)
                    .getJSONArray("contractentry").getJSONObject(0).put("contractcode", "C-B");
        });
        assertTrue(view(out).contains("pk 51"), out);
    }

    /**
     * Returns expense row i of the first stored er_publicreimbursebill so that a test can edit it
     * before the run.
     */
    private static JSONObject row(JSONObject run, int i) {
        return run.getJSONObject("db").getJSONArray("er_publicreimbursebill").getJSONObject(0)
                .getJSONArray("expenseentryentity").getJSONObject(i);
    }
}
