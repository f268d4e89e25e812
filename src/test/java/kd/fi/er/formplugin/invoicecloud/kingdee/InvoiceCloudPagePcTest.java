/*
 * Tests the page that embeds the invoice cloud's pages. It asks the INVOICECLOUD service which
 * page to show and renders it, either as a form posted with the tax number or as an iframe. It
 * then takes custom events from the htmlap control, returns serial numbers to the opener and
 * closes. While invoices are being selected, a close first asks for confirmation.
 */
package kd.fi.er.formplugin.invoicecloud.kingdee;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class InvoiceCloudPagePcTest {

    @Test
    void pickedInvoicesGoBackToTheBillAndThePageCloses() {
        String out = HostRuns.run("invoicecloudpage_select");
        // The call carries the action, tax number, bill number and page id, and the websocket
        // iframe uses the same page id.
        assertTrue(out.contains("call INVOICECLOUD ImportInvoicePage {actionType=selectInvoice, taxRegNum=91110000X, "
                + "billNo=TR-001, pageId=er_invoicecloudpage_pc-page}"), out);
        assertTrue(out.contains("control iframewebsocket: {src=/ierp/ws.html?pageid=er_invoicecloudpage_pc-page}"), out);
        // For selection, the page is a form posted to the import path with the tax number in the
        // tin field.
        assertTrue(out.contains("action=\"/invoicecloud/import\""), out);
        assertTrue(out.contains("<input type=\"text\" name=\"tin\" value=\"91110000X\" />"), out);
        // The default answer returns S1 and S2 joined by a comma with state 0, and the page must
        // close on the very next line.
        assertTrue(out.contains("returned: {msg=S1,S2, state=0}\nclosed"), out);
    }

    @Test
    void aSerialNumberGivenDirectlyIsReturnedAsItIs() {
        // A direct serialNo of S9 is returned instead of the invoiceSerialNos under option.data.
        String out = HostRuns.run("invoicecloudpage_select", r -> r.put("events", JSONArray.parseArray(
                "[[\"custom\", \"htmlap\", \"invoicecloudmsg\", \"{\\\"success\\\": true, \\\"serialNo\\\": \\\"S9\\\", "
                        + "\\\"option\\\": {\\\"data\\\": {\\\"invoiceSerialNos\\\": \\\"S1\\\"}}}\"]]")));
        assertTrue(out.contains("returned: {msg=S9, state=0}"), out);
    }

    @Test
    void aFailedAnswerKeepsThePageOpen() {
        // success false gives a format error, returns nothing and leaves the page open.
        String out = HostRuns.run("invoicecloudpage_select", r -> r.put("events", JSONArray.parseArray(
                "[[\"custom\", \"htmlap\", \"selectInvoice\", \"{\\\"success\\\": false}\"]]")));
        assertTrue(out.contains("error: 发票云返回数据格式异常，请联系管理员。"), out);
        assertFalse(out.contains("returned"), out);
        assertFalse(out.contains("closed"), out);
    }

    @Test
    void closingBeforeImportingAsksFirstAndOnlyYesCloses() {
        // Closing before import asks first. No keeps the page open, and Yes closes right after the
        // confirm line.
        String no = HostRuns.run("invoicecloudpage_select", r -> r.put("events", JSONArray.parseArray(
                "[[\"close\"], [\"confirm\", \"closeImportInvoiceCloudPage\", \"No\"]]")));
        assertTrue(no.contains("confirm: 发票尚未导入单据，确定关闭吗？ [closeImportInvoiceCloudPage]"), no);
        assertFalse(no.contains("closed"), no);
        String yes = HostRuns.run("invoicecloudpage_select", r -> r.put("events", JSONArray.parseArray(
                "[[\"close\"], [\"confirm\", \"closeImportInvoiceCloudPage\", \"Yes\"]]")));
        assertTrue(yes.contains("confirm: 发票尚未导入单据，确定关闭吗？ [closeImportInvoiceCloudPage]\nclosed"), yes);
    }

    @Test
    void aViewPageClosesWithoutAsking() {
        // viewInvoice renders an iframe listing S1 and closes without any confirmation.
        String out = HostRuns.run("invoicecloudpage_select", r -> {
            r.getJSONObject("params").put("actionType", "viewInvoice");
            r.put("events", JSONArray.parseArray("[[\"close\"]]"));
        });
        assertTrue(out.contains("control htmlap: {content=<iframe id='invoicepageframe' style='width:100%;border:0px;' "
                + "src='/invoicecloud/list?serialNos=S1' ></iframe>}"), out);
        assertFalse(out.contains("confirm"), out);
        assertTrue(out.contains("closed"), out);
    }

    @Test
    void aPageTheInvoiceCloudDoesNotServeShowsAnError() {
        // For editInvoice, no page address comes back, so an error is shown and no html content is
        // set.
        String out = HostRuns.run("invoicecloudpage_select", r -> {
            r.getJSONObject("params").put("actionType", "editInvoice");
            r.put("events", new JSONArray());
        });
        assertTrue(out.contains("error: 发票云未返回页面地址。"), out);
        assertFalse(out.contains("control htmlap"), out);
    }

    @Test
    void anEditedInvoiceReturnsItsNewAndOldSerialNumbers() {
        // The edit answer's S7 is returned together with the opener's S1 as oldSerialNo.
        String out = HostRuns.run("invoicecloudpage_select", r -> {
            r.getJSONObject("params").put("serialNo", "S1");
            r.put("events", JSONArray.parseArray(
                    "[[\"custom\", \"htmlap\", \"editInvoice\", \"{\\\"success\\\": true, \\\"serialNo\\\": \\\"S7\\\"}\"]]"));
        });
        assertTrue(out.contains("returned: {oldSerialNo=S1, serialNo=S7}"), out);
    }
}
