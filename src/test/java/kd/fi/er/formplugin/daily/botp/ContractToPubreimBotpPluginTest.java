/*
 * Pushes contracts to public reimbursements in the contract_to_pubreim scenario and checks the
 * target bills. Prepayments to the contract's party are written off with their links, and approved
 * amounts are split into net and tax together with the contract's project. Linked prepayments that
 * differ in whtaxbear are refused. Withholding-tax balances and the asset organization of an asset
 * bill are also checked. Prepayments reach a contract through botp_link rows in the run's db,
 * which one test relinks.
 */
package kd.fi.er.formplugin.daily.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ContractToPubreimBotpPluginTest {

    @Test
    void openPrepaymentsToTheContractsPartyAreWrittenOff() {
        String out = HostRuns.run("contract_to_pubreim");
        assertTrue(HostRuns.hasLine(out, "", "detailtype=biztype_contract", "costcompany=#10(Shenzhen Co)", "ispush=true",
                "billno=HT-1"), out);
        // Only row 711 of YF-71 is written off, for its open 40, together with its supplier unit
        // and contract number.
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[0] ", "seq=1", "currloanamount=40", "loanperson=Li",
                "loanapplydatev1=2026-08-01", "srcentrywltype=bd_supplier", "srcbilltype=er_prepaybill", "loanbillnov1=YF-71",
                "sourceentryid=711", "srcentrywlunit=#6(Acme branch)", "loancontractno=C-1"), out);
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[0].writeoffmoney_lk[0] ", "seq=1", "writeoffmoney_lk_sid=711",
                "writeoffmoney_lk_sbillid=71"), out);
        // the used-up row 712 and YF-72, paid to another supplier, are not written off
        assertFalse(out.contains("sourceentryid=712") || out.contains("YF-72") || out.contains("writeoffmoney[1]"), out);
        // HT-2 gets no write-off rows at all.
        String second = out.substring(out.indexOf("billno=HT-2"));
        assertFalse(second.contains("writeoffmoney["), second);
    }

    @Test
    void openPrepaymentsOfAFrameworkContractAreWrittenOff() {
        String out = HostRuns.run("contract_to_pubreim", r -> {
            // Marks HT-1 as a framework contract and pushes only it, and YF-71's row is still
            // written off exactly once.
            r.getJSONObject("db").getJSONArray("er_contractbill").getJSONObject(0).put("frameworkcontract", true);
            r.put("events", JSONArray.parseArray("[[\"push\", [1]]]"));
        });
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[0] ", "currloanamount=40", "loanbillnov1=YF-71", "sourceentryid=711"), out);
        assertFalse(out.contains("writeoffmoney[1]"), out);
    }

    @Test
    void approvedAmountsAreSplitIntoNetAndTaxAndGetTheContractsOnlyProject() {
        String out = HostRuns.run("contract_to_pubreim");
        // At a tax rate of 13, an approved 113 splits into 100 net and 13 tax, and the net also
        // fills price and curprice.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "entrycontractno=C-1", "taxrate=13", "entryprojectno=XM-9",
                "price=100", "expeapproveamount=113", "approvetax=13", "orientryamount=100", "taxamount=13", "curprice=100"), out);
        // HT-2's 200 splits into 188.68 net and 11.32 tax, which add back up to 200.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "entrycontractno=C-2", "price=188.68", "expeapproveamount=200",
                "approvetax=11.32", "orientryamount=188.68", "taxamount=11.32"), out);
        // HT-2 has no project
        assertFalse(out.substring(out.indexOf("billno=HT-2")).contains("entryprojectno"), out);
    }

    @Test
    void prepaymentsDifferingInWhoBearsWithholdingTaxCannotBePushedTogether() {
        String out = HostRuns.run("contract_to_pubreim", r -> {
            JSONArray prepays = r.getJSONObject("db").getJSONArray("er_prepaybill");
            prepays.getJSONObject(0).put("whtaxbear", true);
            prepays.getJSONObject(1).put("whtaxbear", false);
            prepays.getJSONObject(1).put("billpayerid", 5);
            // Relinks the second prepayment to contract 1, so HT-1 alone holds prepayments with
            // whtaxbear true and false.
            r.getJSONObject("db").getJSONArray("botp_link").getJSONObject(1).put("sbillid", 1);
            r.put("events", JSONArray.parseArray("[[\"push\", [1]]]"));
        });
        assertTrue(out.contains("push failed: 所选er_contractbill关联的er_prepaybill中存在“whtaxbear”不一致，不允许多选下推。"), out);
    }

    @Test
    void withholdingTaxLeftOnThePrepaymentIsCarriedWhenTheCompanyUsesIt() {
        String out = HostRuns.run("contract_to_pubreim", r -> {
            JSONObject db = r.getJSONObject("db");
            // Company 10 switches withholding tax on. The row has 30 withheld and 10 used, so its
            // balance is 30 - 10 = 20, while the current amount stays 30.
            db.put("er_worldconfig", JSONArray.parseArray("[{\"id\": 1, \"company\": 10, \"enablewithholdingtax\": true}]"));
            JSONObject row = db.getJSONArray("er_prepaybill").getJSONObject(0).getJSONArray("expenseentryentity").getJSONObject(0);
            row.put("withholdingtaxamount", 30);
            row.put("whtaxusedamount", 10);
            row.put("curwithholdingtaxamount", 30);
            db.getJSONArray("er_prepaybill").getJSONObject(0).put("whtaxbear", false);
        });
        assertTrue(out.contains("balancewhtaxamount=20") && out.contains("curbalancewhtaxamount=30"), out);
    }

    @Test
    void assetBillTakesTheAssetOrganizationOfItsCostCompany() {
        String out = HostRuns.run("contract_to_pubreim", r -> {
            // isAssetBill makes an asset reimbursement, and the added org 30 with the relation row
            // from company 10 gives it assetorg 30.
            r.put("variables", new JSONObject().fluentPut("isAssetBill", "true"));
            JSONObject db = r.getJSONObject("db");
            db.getJSONArray("bos_org").add(JSONObject.parseObject("{\"id\": 30, \"number\": \"AS\", \"name\": \"Asset centre\", \"orgfunctions\": \"09\"}"));
            db.put("bos_org_biz_relation", JSONArray.parseArray("[{\"fromview\": \"10\", \"toview\": \"09\", \"fromorg\": 10, \"toorg\": 30}]"));
        });
        assertTrue(out.contains("reimbursetype=asset") && out.contains("assetorg=#30(Asset centre)"), out);
    }
}
