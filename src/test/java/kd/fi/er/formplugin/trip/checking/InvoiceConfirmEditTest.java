/*
 * Drives the invoice-confirm scenario through HostRuns and checks how bills become entry rows,
 * which of them are sent to the supplier, and how each is marked from the supplier's per-bill
 * answer. The default run confirms with invoice. Other tests switch the supplier or function type
 * in params, replace or drop the stored supplier answers in db, or clear the events so only the
 * rows built on load are checked. Output is matched as substrings, so the order of fields within a
 * printed row matters.
 */
package kd.fi.er.formplugin.trip.checking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class InvoiceConfirmEditTest {

    private static final String RUN = "trip_checking_invoiceconfirm";

    @Test
    void confirmedBillsGoToTheSupplierAndOnlyItsSuccessesAreMarkedConfirmed() {
        String out = HostRuns.run(RUN);
        // The first row carries its form id and its currency, printed as id and name.
        assertTrue(out.contains("entryentity[0] formid=er_planecheckingbill, entrycurrency=#1(Renminbi)"), out);
        assertTrue(out.contains("invoicetitle=Head Office Ltd, companycode=MY-CORP"), out);
        assertTrue(out.contains("contact=Li Lei, email=lilei@example.com"), out);
        // The confirm request lists bills as JSON objects keyed by billnum, starting with the
        // first bill.
        assertTrue(out.contains("call MEIYA Bill_Confirm {type=confirmWithInvoice, bills=[{\"billnum\":\"M1-1\""), out);
        // the bill of a company without invoicing details is not sent
        assertFalse(out.contains("\"billnum\":\"M2-1\""), out);
        // Every bill gets a result: the supplier's failure text, success, or the local refusal for
        // the bill that was never sent.
        assertTrue(out.contains("M1-3=bill already paid") && out.contains("M1-1=success")
                && out.contains("M2-1=开票抬头或纳税人识别号为空。"), out);
        assertTrue(out.contains("invoicemap={"), out);
        // Only the bill the supplier confirmed gets status 3; the other two records are written
        // with no changed fields.
        assertTrue(out.contains("update er_checkingbill #21 [billstatusname=3]"), out);
        assertTrue(out.contains("update er_checkingbill #22 []") && out.contains("update er_checkingbill #23 []"), out);
        // The returned map ends immediately before the close, so results are handed back first.
        assertTrue(out.contains("}}}\nclosed"), out);
    }

    @Test
    void anInvoiceRequestMarksTheRequestedBillsButNotTheirStatus() {
        String out = HostRuns.run(RUN, r -> {
            // Switches to the invoice-request function on another supplier, whose single stored
            // answer gives a serial number for each bill.
            r.getJSONObject("params").put("server", "DIDI");
            r.getJSONObject("params").put("functionType", "CHECK_ONLY_INVOICE");
            r.getJSONObject("db").getJSONArray("er_biz_info").getJSONObject(0).put("number", "DIDI");
            r.getJSONObject("db").put("supplier_server", JSON.parseArray("[{\"server\": \"DIDI\", \"api\": \"Invoice_Apply\","
                    + " \"response\": {\"success\": true, \"data\": [{\"billnum\": \"M1-1\", \"success\": true, \"serialNo\": \"S-77\"},"
                    + " {\"billnum\": \"M1-3\", \"success\": true, \"serialNo\": \"S-78\"}]}}]"));
        });
        assertTrue(out.contains("call DIDI Invoice_Apply"), out);
        // Each serial lands on the matching record: M1-1 on #21 and M1-3 on #22, together with the
        // request flag.
        assertTrue(out.contains("update er_checkingbill #21 [invoicerequestno=S-77, isinvoicerequest=true]"), out);
        assertTrue(out.contains("update er_checkingbill #22 [invoicerequestno=S-78, isinvoicerequest=true]"), out);
        // No status 3 and no invoice map, so the invoice-request path leaves confirmation status
        // alone.
        assertFalse(out.contains("billstatusname=3") || out.contains("invoicemap"), out);
    }

    @Test
    void withoutAnAnswerEveryBillKeepsItsStatus() {
        String out = HostRuns.run(RUN, r -> r.getJSONObject("db").remove("supplier_server"));
        // With no stored answer, each bill carries the no-result message in place of a supplier
        // answer.
        assertTrue(out.contains("M1-1=商旅集成,服务商{MEIYA}未返回结果。"), out);
        assertFalse(out.contains("billstatusname=3"), out);
    }

    @Test
    void gaodeTakesTheInvoicingDetailsOfTheInvoiceEntity() {
        String out = HostRuns.run(RUN, r -> {
            r.getJSONObject("params").put("server", "GAODE");
            r.getJSONObject("db").getJSONArray("er_biz_info").getJSONObject(0).put("number", "GAODE");
            // An invoice entity for organization 100 supplies the taxpayer, contact and bank
            // details in place of the bill company's own data.
            r.getJSONObject("db").put("er_invoice_entity", JSON.parseArray("[{\"id\": 5, \"orgid\": 100, \"purchasertaxnumber\": \"TAX-5\","
                    + " \"invoicereceiver\": \"Han Mei\", \"invoicereceivermobile\": \"139\", \"invoicereceivermail\": \"han@example.com\","
                    + " \"purchasermobile\": \"010-5\", \"purchaseraccountno\": \"AC-5\", \"purchaseraccountbank\": \"Bank 5\","
                    + " \"purchaseraddress\": \"5 Road\", \"invoiceentityno\": \"E-5\"}]"));
            // With no events, only the rows built on load are printed.
            r.getJSONArray("events").clear();
        });
        // The label says the details come from the supplier and must be corrected in its system.
        assertTrue(out.contains("control labelap: {text=开票信息来源于高德，如内容有误，需要进入高德系统进行修改。}"), out);
        assertTrue(out.contains("taxpayeridentifynum=TAX-5") && out.contains("contact=Han Mei") && out.contains("invoiceentityno=E-5"), out);
        // the company without an invoice entity keeps only its bill fields
        assertTrue(out.contains("entryentity[2] formid=er_planecheckingbill, entrycurrency=#1(Renminbi), billnum=M2-1, operationtype=1,"
                + " companycode=MY-CORP, settlementamount=99\n"), out);
    }

    @Test
    void meiyaWithSeveralCompaniesUsesEachBillsCompanyCode() {
        String out = HostRuns.run(RUN, r -> {
            JSONObject info = r.getJSONObject("db").getJSONArray("er_biz_info").getJSONObject(0);
            // Turns on multi-company mode with two company entries for the same organization 100.
            info.put("multicompanyid", true);
            info.put("companyinfoentity", JSON.parseArray("[{\"id\": 1, \"accountorg\": 100, \"companyid\": \"MY-100\"},"
                    + " {\"id\": 2, \"accountorg\": 100, \"companyid\": \"MY-100B\"}]"));
            r.getJSONArray("events").clear();
        });
        assertTrue(out.contains("billnum=M1-1, operationtype=1, invoicetitle=Head Office Ltd, companycode=MY-100,"), out);
        // Neither the single company code nor the second entry appears, so the first matching
        // entry is the one used.
        assertFalse(out.contains("companycode=MY-CORP") || out.contains("MY-100B"), out);
    }
}
