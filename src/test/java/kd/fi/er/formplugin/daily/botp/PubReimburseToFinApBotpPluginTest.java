/*
 * Checks the push from a public reimbursement to a finance payable bill in the pubreim_to_finap
 * scenario. The config entry PubReimburseToFinApMode selects the behaviour. Mode 1 refuses a bill
 * that writes off several loans. Mode 2 uses the first loan for every detail row. Mode 3 carries
 * no part payments. Part payments of the written-off loans become preentry rows.
 */
package kd.fi.er.formplugin.daily.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class PubReimburseToFinApBotpPluginTest {

    @Test
    void partPaymentsOfTheWrittenOffLoanBecomePrepaymentRows() {
        String out = HostRuns.run("pubreim_to_finap");
        // Both detail rows point at loan JK-61, and their amounts of 900 and 100 are expected in
        // this order.
        assertTrue(out.contains("detailentry[0] corebillid=61, corebillno=JK-61, e_pricetaxtotal=900\n"
                + "detailentry[1] corebillid=61, corebillno=JK-61, e_pricetaxtotal=100\n"), out);
        // Payment 300 minus 200 actually paid leaves the 100 shown as unsettled.
        assertTrue(out.contains("preentry[0] seq=1, y_currency=#1(CNY), y_date=2026-10-02, y_exchangerate=1, y_actamt=200,"
                + " y_asstact=Li, y_billtype=cas_paybill, y_amount=300, y_unsettleamt=100"), out);
        assertTrue(out.contains("preentry[1] seq=2,") && out.contains("y_amount=50,"), out);
        // FK-202 is a full payment
        assertFalse(out.contains("FK-202") || out.contains("preentry[2]"), out);
    }

    @Test
    void mode1RefusesABillWritingOffSeveralLoans() {
        String out = HostRuns.run("pubreim_to_finap");
        // The default config uses mode 1, so this refusal line appears even though the other bill
        // pushes.
        assertTrue(out.contains("push failed: 费用全局参数“PubReimburseToFinApMode“设置为1，且当前单据存在多笔核销借款"), out);
    }

    @Test
    void mode2TakesTheFirstLoanForEveryDetailRow() {
        // The config object is replaced here, so PubReimburseToFinApMode is the only setting in
        // the run.
        String out = HostRuns.run("pubreim_to_finap", r -> r.put("config", new JSONObject().fluentPut("PubReimburseToFinApMode", "2")));
        assertFalse(out.contains("push failed"), out);
        assertTrue(out.contains("billno=DG-102\ndetailentry[0] corebillid=63, corebillno=JK-63, e_pricetaxtotal=500\n"), out);
    }

    @Test
    void eachPayableTakesOnlyThePartPaymentsOfItsOwnLoans() {
        String out = HostRuns.run("pubreim_to_finap", r -> {
            r.put("config", new JSONObject().fluentPut("PubReimburseToFinApMode", "2"));
            JSONObject db = r.getJSONObject("db");
            // FK-203 is a payment of 80 that is linked below only to loan 63.
            db.getJSONArray("cas_paybill").add(JSONObject.parseObject("{\"id\": 203, \"billno\": \"FK-203\", \"paymenttype\": 1,"
                    + " \"currency\": 1, \"exchangerate\": 1, \"entry\": [{\"e_payableamt\": 80, \"e_actamt\": 80}]}"));
            // Loan 63 feeds bill 102 and payment 203. Bill 102 should then get FK-203's 80 as its
            // only prepayment row, and not bill 101's 300.
            db.getJSONArray("botp_link").add(JSONObject.parseObject("{\"sbill\": \"er_dailyloanbill\", \"sbillid\": 63,"
                    + " \"tbill\": \"er_publicreimbursebill\", \"tbillid\": 102}"));
            db.getJSONArray("botp_link").add(JSONObject.parseObject("{\"sbill\": \"er_dailyloanbill\", \"sbillid\": 63,"
                    + " \"tbill\": \"cas_paybill\", \"tbillid\": 203}"));
            r.put("events", com.alibaba.fastjson.JSONArray.parseArray("[[\"push\", [101, 102]]]"));
        });
        // The output is cut at each bill number, so each bill's rows are checked on their own.
        String first = out.substring(out.indexOf("billno=DG-101"), out.indexOf("billno=DG-102"));
        String second = out.substring(out.indexOf("billno=DG-102"));
        assertTrue(first.contains("y_amount=300,") && !first.contains("y_amount=80,"), first);
        assertTrue(second.contains("preentry[0] seq=1,") && second.contains("y_amount=80,"), second);
        assertFalse(second.contains("y_amount=300,") || second.contains("preentry[1]"), second);
    }

    @Test
    void mode3CarriesNoPartPayments() {
        String out = HostRuns.run("pubreim_to_finap", r -> r.put("config", new JSONObject().fluentPut("PubReimburseToFinApMode", "3")));
        assertFalse(out.contains("preentry["), out);
    }

    @Test
    void billWithAnAccountChangeInProgressIsNotPushed() {
        String out = HostRuns.run("pubreim_to_finap", r -> {
            JSONObject db = r.getJSONObject("db");
            db.put("er_accountchangebill", com.alibaba.fastjson.JSONArray.parseArray(
                    "[{\"id\": 301, \"billno\": \"BG-301\", \"billstatus\": \"B\", \"originalentry\": [{\"id\": 3011}]}]"));
            db.getJSONArray("botp_link").add(JSONObject.parseObject("{\"sbill\": \"er_publicreimbursebill\", \"sbillid\": 101,"
                    + " \"tbill\": \"er_accountchangebill\", \"tentry\": \"originalentry\", \"tbillid\": 301, \"tid\": 3011}"));
        });
        assertTrue(out.contains("not pushed [101]: 单据下游存在在途收款信息变更单BG-301，不能下推。"), out);
    }
}
