/*
 * Drives two operations on the detail rows of a checking pay bill. ATTACH downloads the selected
 * rows' invoice images, stores them as bill attachments behind a progress form and reports through
 * the page cache. UPLOAD pool-matches or recognizes the rows' invoices, imports them into the
 * invoice entry, marks the matching detail rows as uploaded and reports the counts. Guards stop
 * both operations before the progress form when nothing is selected, the invoice cloud is off or
 * every selected row is uploaded already.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class CheckingPayBillInvoiceEntryEditPluginTest {

    /**
     * Scenario names for the attachment run and the upload run. The tests share their fixtures and
     * vary only events or db rows.
     */
    private static final String ATTACH = "trip_payinvoice_attach";
    private static final String UPLOAD = "trip_payinvoice_upload";

    @Test
    void theSelectedRowsInvoiceImagesBecomeTheBillsAttachments() {
        String out = HostRuns.run(ATTACH);
        assertTrue(out.contains("show form: er_progressbar ADDNEW"), out);
        // Files are stored under /em/<form id>/<bill id>/ and named after the detail record, so
        // record 71 of bill 1 becomes 71.pdf.
        assertTrue(out.contains("file /em/er_checkingpaybill/1/71.pdf (22 bytes)"), out);
        assertTrue(out.contains("insert bos_attachment {formid=er_checkingpaybill, pkid=1, attachkey=attachmentpanel, uid=71.pdf,"), out);
        // an image without a type is taken as pdf; the flight itinerary of the monthly bill is left out
        assertTrue(out.contains("uid=211.pdf, name=211.pdf, url=/em/er_checkingpaybill/1/211.pdf, size=19}"), out);
        assertFalse(out.contains("m1-flight") || out.contains("uid=81"), out);
        // The page cache gets type attach first, then the success text, and the task percent ends
        // at 100.
        assertTrue(out.contains("pagecache type=attach\npagecache success=一键上传发票影像附件成功。"), out);
        assertTrue(out.contains("pagecache task_percent=100"), out);
    }

    @Test
    void theAttachmentCountFollowsThePanel() {
        // An upload event on the attachment panel, added after the run's own events, makes
        // annexnum follow the two attachments now in the panel.
        String out = HostRuns.run(ATTACH, r -> r.getJSONArray("events").add(JSON.parseArray("[\"upload\", \"attachmentpanel\"]")));
        assertTrue(out.contains("id=1, company=#100(Head office), billno=PAY-1, annexnum=2"), out);
    }

    @Test
    void imagesAlreadyAttachedOrNotDownloadableAreNotAttachedAgain() {
        String out = HostRuns.run(ATTACH, r -> {
            // With 71.pdf and 211.pdf already attached to bill 1, no attachment is inserted and
            // the p100.pdf download is not made, so the run reports that no image was available.
            r.getJSONObject("db").put("bos_attachment", JSON.parseArray("[{\"formid\": \"er_checkingpaybill\", \"pkid\": 1,"
                    + " \"attachkey\": \"attachmentpanel\", \"uid\": \"71.pdf\", \"name\": \"71.pdf\"},"
                    + " {\"formid\": \"er_checkingpaybill\", \"pkid\": 1, \"attachkey\": \"attachmentpanel\", \"uid\": \"211.pdf\", \"name\": \"211.pdf\"}]"));
        });
        assertFalse(out.contains("insert bos_attachment") || out.contains("call WEB GET {url=https://img.example/p100.pdf}"), out);
        assertTrue(out.contains("pagecache remind=暂无相应发票影像文件，请重试或手动上传附件。"), out);
    }

    @Test
    void nothingSelectedOrNoInvoiceCloudStopsBeforeTheProgressForm() {
        // Removing the first event drops the row selection, so the attach operation stops at its
        // selection error.
        String none = HostRuns.run(ATTACH, r -> r.getJSONArray("events").remove(0));
        assertTrue(none.contains("error: 请先选择结算单明细，再点击“一键上传发票影像附件”操作项。"), none);
        // Without an er_invoicecloudcfg table, the upload stops at the invoice-cloud tip.
        String noCloud = HostRuns.run(UPLOAD, r -> r.getJSONObject("db").remove("er_invoicecloudcfg"));
        assertTrue(noCloud.contains("tip: 当前组织未启用发票云，请先启用。"), noCloud);
        // Selecting only row 3, whose invoices are uploaded already, triggers the all-uploaded
        // error.
        String allUploaded = HostRuns.run(UPLOAD, r -> r.getJSONArray("events").getJSONArray(0).set(2, JSON.parseArray("[3]")));
        assertTrue(allUploaded.contains("error: 所选数据均已上传发票云，请选择未上传发票的结算单明细（“上传发票云”为“否”）。"), allUploaded);
        // None of the three guarded runs may show a form, call a supplier or write an attach or
        // invoice type to the page cache.
        for (String out : new String[]{none, noCloud, allUploaded}) {
            assertFalse(out.contains("show form") || out.contains("call ") || out.contains("pagecache type=a")
                    || out.contains("pagecache type=i"), out);
        }
    }

    @Test
    void invoicesAreRecognizedImportedAndMatchedToTheirRows() {
        String out = HostRuns.run(UPLOAD);
        // the flight ticket is found in the invoice pool, the train ticket and the service fee are recognized
        assertTrue(out.contains("update er_planecheckingbill #71 [invoiceidentityflag=true, serialno=S-POOL]"), out);
        assertTrue(out.contains("update er_traincheckingbill #81 [invoiceidentityflag=true, serialno=S-T]"), out);
        // The serial numbers from pool match and recognition are queried together under invoice
        // org 100, and each one then lands in its imported invoice row.
        assertTrue(out.contains("call INVOICECLOUD QueryBySerialNos {serialNos=[S-M, S-POOL, S-T], invoiceOrgId=100}"), out);
        assertTrue(out.contains("invoiceentry[1] seq=2, totalamount=210.5, invoicetype=train, invoiceno=E-200, serialno=S-T"), out);
        assertTrue(out.contains("entryentity[0] id=11") && out.contains("invoicenum_tag=781-100, isuploadinvoicecloud=true, invoicenum=781-100"), out);
        assertTrue(out.contains("checkingbillno=M1-1, entry_operationtype=1, invoicenum_tag=INV-211, isuploadinvoicecloud=true, invoicenum=INV-211"), out);
        // four invoices to upload, the monthly bill's flight itinerary was not recognized
        assertTrue(out.contains("pagecache remind=一键上传发票成功3条，失败1条；"), out);
        assertFalse(out.contains("PoolQuery {invoiceNo=P-300}"), out);
    }

    @Test
    void everyInvoiceRecognizedIsReportedAsSuccess() {
        String out = HostRuns.run(UPLOAD, r -> {
            // Removing the second invoice entry row of the first checking bill leaves only
            // invoices that are recognized. Success is then reported and the remind entry is null.
            JSONArray rows = r.getJSONObject("db").getJSONArray("er_checkingbill").getJSONObject(0).getJSONArray("invoiceentry");
            rows.remove(1);
        });
        assertTrue(out.contains("pagecache success=一键上传发票成功。\npagecache remind=null"), out);
    }

    @Test
    void theImagePlatformRecognizesUnderTheBillsUserKey() {
        String out = HostRuns.run(UPLOAD, r -> {
            // With xhenable off, recognition goes through the image platform. A UserKey call keyed
            // by form id plus bill id returns K-1, and AwsRecognize then uses it in place of the
            // plain Recognize api.
            r.getJSONObject("db").getJSONArray("er_invoicecloudcfg").getJSONObject(0).put("xhenable", false);
            JSONArray server = r.getJSONObject("db").getJSONArray("supplier_server");
            server.add(JSON.parseObject("{\"server\": \"INVOICECLOUD\", \"api\": \"UserKey\", \"response\": {\"userKey\": \"K-1\"}}"));
            // The scripted AwsRecognize response matches only userKey K-1, the key the UserKey
            // response hands out.
            server.add(JSON.parseObject("{\"server\": \"INVOICECLOUD\", \"api\": \"AwsRecognize\", \"match\": {\"userKey\": \"K-1\"},"
                    + " \"response\": {\"success\": true, \"serialNo\": \"S-A\"}}"));
        });
        assertTrue(out.contains("call INVOICECLOUD UserKey {companyId=100, key=er_checkingpaybill1, billNo=PAY-1}"), out);
        assertTrue(out.contains("call INVOICECLOUD AwsRecognize {userKey=K-1, image=https://img.example/m1-service, ordernum=null}"), out);
        assertFalse(out.contains("api Recognize") || out.contains("INVOICECLOUD Recognize"), out);
        assertTrue(out.contains("pagecache type=invoice"), out);
    }
}
