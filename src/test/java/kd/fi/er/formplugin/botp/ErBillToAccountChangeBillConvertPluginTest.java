/*
 * Drives the pubreim_to_accountchange scenario, which pushes public reimbursement bills into a
 * payee account change bill. Tests check which bills or payee rows are refused and how the payee
 * rows are copied into originalentry and changeentry. Selected bills are filtered first by status,
 * by whether they have payee rows and by downstream finance payables. Then each payee row is
 * checked against open change bills linked to it through botp_link; a row with an open change bill
 * is refused and the bill's other rows still go through.
 */
package kd.fi.er.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ErBillToAccountChangeBillConvertPluginTest {

    /**
     * Pushes bills 101 and 102 only, so company-level refusals from the default event list do not
     * affect these checks.
     */
    private static final String ONE_PUSH = "[[\"push\", [101, 102]]]";

    @Test
    void approvedBillsPayeeRowsAreCopiedIntoChangeRows() {
        String out = HostRuns.run("pubreim_to_accountchange");
        // Bill 102 fails the status rule, while bill 101's supplier row is copied to both
        // originalentry and changeentry with its amount of 700 and its first row number. Its
        // customer row becomes changeentry[1] with changecustomer in place of changesupplier.
        assertTrue(out.contains("not pushed [102]: 单据状态为“审核通过”、“等待付款”（对应收款分录的已出单金额为0），才可以进行下推变更。"), out);
        assertTrue(out.contains("originalentry[0] sourcebillid=101, payertype=bd_supplier, payername=Acme,"
                + " casorg=#10(Shenzhen Co), payeraccount=6222-01, supplier=#5(Acme), sourceamount=700"), out);
        assertTrue(out.contains("changeentry[0] changesupplier=#5(Acme), changebillno=DG-101, changepayername=Acme,"
                + " changepayertype=bd_supplier, changebillid=101, changeentryid=1015, changerow=1, changeamount=700,"
                + " changecasorg=#10(Shenzhen Co), changepayeraccount=6222-01"), out);
        assertTrue(out.contains("changeentry[1] changebillno=DG-101, changepayername=Beta, changepayertype=bd_customer,"
                + " changebillid=101, changecustomer=#6(Beta)"), out);
    }

    @Test
    void companyWithoutPayeeRowsIsLeftOut() {
        String out = HostRuns.run("pubreim_to_accountchange");
        assertTrue(out.contains("not pushed [103]: 选中单据没有收款信息，不支持收款信息变更。"), out);
    }

    @Test
    void everyCompanyWithoutPayeeRowsIsLeftOut() {
        // Adds org 12 and an approved bill 104 with no payee rows, then pushes 101, 103 and 104.
        // Both row-less bills are named together in one message.
        String out = HostRuns.run("pubreim_to_accountchange", r -> {
            JSONObject db = r.getJSONObject("db");
            db.getJSONArray("bos_org").add(JSONObject.parseObject("{\"id\": 12, \"number\": \"GZ\", \"name\": \"Guangzhou Co\"}"));
            db.getJSONArray("er_publicreimbursebill").add(JSONObject.parseObject(
                    "{\"id\": 104, \"billno\": \"DG-104\", \"company\": 12, \"billstatus\": \"E\"}"));
            r.put("events", JSONArray.parseArray("[[\"push\", [101, 103, 104]]]"));
        });
        assertTrue(out.contains("not pushed [103, 104]: 选中单据没有收款信息，不支持收款信息变更。"), out);
    }

    @Test
    void payeeRowUnderAnOpenChangeBillCannotBeChangedAgain() {
        String out = HostRuns.run("pubreim_to_accountchange", r -> {
            JSONObject db = r.getJSONObject("db");
            // Change bill 301 in status B has an original row that botp_link ties to payee row
            // 1015 of bill 101. That row is refused by its row number, and only the customer row
            // is copied.
            db.put("er_accountchangebill", JSONArray.parseArray("[{\"id\": 301, \"billno\": \"BG-301\", \"billstatus\": \"B\","
                    + " \"originalentry\": [{\"id\": 3011, \"sourceentryid\": 1015, \"sourcebillno\": \"DG-101\", \"sourcerow\": 1}]}]"));
            db.put("botp_link", JSONArray.parseArray("[{\"sbill\": \"er_publicreimbursebill\", \"sentry\": \"accountentry\","
                    + " \"sbillid\": 101, \"sid\": 1015, \"tbill\": \"er_accountchangebill\", \"tentry\": \"originalentry\","
                    + " \"tbillid\": 301, \"tid\": 3011}]"));
            r.put("events", JSONArray.parseArray(ONE_PUSH));
        });
        assertTrue(out.contains("rows not pushed 1: 单据DG-101收款信息第1行存下游存在途收款信息变更单BG-301，无法再进行收款信息变更。"), out);
        // only the other payee row is offered
        assertTrue(out.contains("billno=DG-101\noriginalentry[0] sourcebillid=101, payertype=bd_customer"), out);
        assertFalse(out.contains("originalentry[1]"), out);
    }

    @Test
    void approvedChangeBillsDoNotBlock() {
        String out = HostRuns.run("pubreim_to_accountchange", r -> {
            JSONObject db = r.getJSONObject("db");
            // The same link to a change bill in status E does not block, so both of bill 101's
            // payee rows are copied.
            db.put("er_accountchangebill", JSONArray.parseArray("[{\"id\": 301, \"billno\": \"BG-301\", \"billstatus\": \"E\","
                    + " \"originalentry\": [{\"id\": 3011, \"sourceentryid\": 1015}]}]"));
            db.put("botp_link", JSONArray.parseArray("[{\"sbill\": \"er_publicreimbursebill\", \"sentry\": \"accountentry\","
                    + " \"sbillid\": 101, \"sid\": 1015, \"tbill\": \"er_accountchangebill\", \"tentry\": \"originalentry\","
                    + " \"tbillid\": 301, \"tid\": 3011}]"));
            r.put("events", JSONArray.parseArray(ONE_PUSH));
        });
        assertFalse(out.contains("BG-301"), out);
        assertTrue(out.contains("originalentry[1]"), out);
    }

    @Test
    void financePayableDownstreamBlocksTheWholeSelection() {
        String out = HostRuns.run("pubreim_to_accountchange", r -> {
            // A link from bill 102 to a finance payable refuses the whole selection, including
            // bill 101, which would pass on its own.
            r.getJSONObject("db").put("botp_link", JSONArray.parseArray("[{\"sbill\": \"er_publicreimbursebill\","
                    + " \"sbillid\": 102, \"tbill\": \"ap_finapbill\", \"tbillid\": 401}]"));
            r.put("events", JSONArray.parseArray(ONE_PUSH));
        });
        assertTrue(out.contains("not pushed [101, 102]: 当前单据下游存在财务应付单，不能进行收款信息变更。"), out);
    }
}
