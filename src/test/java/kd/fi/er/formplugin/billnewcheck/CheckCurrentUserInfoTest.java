/*
 * Drives the billnewcheck_userinfo scenario, in which opening a new bill first checks the
 * applier's master data and prints "open refused" with a reason when something is missing. Tests
 * switch the current user, delete fields from bos_user, bos_org or the cost-center table, or
 * change sysparams, and then check which refusal, if any, is printed. A successful open shows the
 * target bill TRG-01, and a bill opened in EDIT status is not checked.
 */
package kd.fi.er.formplugin.billnewcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class CheckCurrentUserInfoTest {

    /**
     * Returns row index of the named fixture table so a test can remove one field from it.
     */
    private static JSONObject row(JSONObject run, String entity, int index) {
        return run.getJSONObject("db").getJSONArray(entity).getJSONObject(index);
    }

    /**
     * Changes the id of the run's current user; user 8 is the fixture user with the incomplete
     * payee data.
     */
    private static void asUser(JSONObject run, long id) {
        run.getJSONObject("user").put("id", id);
    }

    @Test
    void aUserWithCompleteInformationOpensTheNewBill() {
        String out = HostRuns.run("billnewcheck_userinfo");
        assertFalse(out.contains("open refused"), out);
        assertTrue(out.contains("billno=TRG-01"), out);
    }

    @Test
    void aDefaultPayeeAccountWithoutCurrencyIsRefusedOnlyWhenAccountCurrencyIsUsed() {
        // Removing all sysparams turns off the setting that makes the payee account currency
        // required, so the same user 8 opens without refusal.
        String out = HostRuns.run("billnewcheck_userinfo", r -> asUser(r, 8));
        assertTrue(out.contains("open refused: 请先维护申请人默认收款信息的币种。"), out);
        String off = HostRuns.run("billnewcheck_userinfo", r -> {
            asUser(r, 8);
            r.remove("sysparams");
        });
        assertFalse(off.contains("open refused"), off);
    }

    @Test
    void missingCompanyPositionAndBaseCurrencyAreRefusedInThatOrder() {
        // Each run removes a single item (the job entries, the position of the first job, or the
        // org's base currency), so only that item's refusal message is expected.
        String noJob = HostRuns.run("billnewcheck_userinfo", r -> row(r, "bos_user", 0).remove("entryentity"));
        assertTrue(noJob.contains("open refused: 申请人公司为空，请联系管理员设置。"), noJob);
        String noPosition = HostRuns.run("billnewcheck_userinfo",
                r -> row(r, "bos_user", 0).getJSONArray("entryentity").getJSONObject(0).remove("position"));
        assertTrue(noPosition.contains("open refused: 主职位为空，请联系管理员设置。"), noPosition);
        String noCurrency = HostRuns.run("billnewcheck_userinfo", r -> row(r, "bos_org", 0).remove("basecurrency"));
        assertTrue(noCurrency.contains("open refused: 本位币为空，请联系管理员设置。"), noCurrency);
    }

    @Test
    void byCostCenterTheDepartmentNeedsACenterWithACostCompany() {
        // Mode "1" with no cost center gives a cost-center refusal. Mode "2" with a center for
        // department 110 but no accountorg gives a cost-company refusal. A center with accountorg
        // 100 under mode "1" passes.
        String noCenter = HostRuns.run("billnewcheck_userinfo", r -> r.getJSONObject("sysparams").put("er.costorgusemode", "1"));
        assertTrue(noCenter.contains("open refused: 成本中心为空，请联系管理员设置。"), noCenter);
        String noCompany = HostRuns.run("billnewcheck_userinfo", r -> {
            r.getJSONObject("sysparams").put("er.costorgusemode", "2");
            r.getJSONObject("db").put("bos_costcenter", JSON.parseArray("[{\"id\":1,\"number\":\"CC1\",\"dept\":110,\"enable\":\"1\"}]"));
        });
        assertTrue(noCompany.contains("open refused: 费用承担公司为空，请联系管理员设置。"), noCompany);
        String complete = HostRuns.run("billnewcheck_userinfo", r -> {
            r.getJSONObject("sysparams").put("er.costorgusemode", "1");
            r.getJSONObject("db").put("bos_costcenter",
                    JSON.parseArray("[{\"id\":1,\"number\":\"CC1\",\"dept\":110,\"accountorg\":100,\"enable\":\"1\"}]"));
        });
        assertFalse(complete.contains("open refused"), complete);
    }

    @Test
    void anExistingBillIsNotChecked() {
        String out = HostRuns.run("billnewcheck_userinfo", r -> {
            asUser(r, 8);
            // User 8 would be refused on a new bill; EDIT status shows the check is skipped for
            // existing bills.
            r.put("status", "EDIT");
        });
        assertFalse(out.contains("open refused"), out);
    }
}
