/*
 * Checks the PC public-reimbursement import. It reads serial numbers from the bill's invoice rows,
 * or recognizes them from images when a row has none, and queries the invoice cloud for those
 * invoices. It then fills invoice rows, links them to expense rows, and saves and updates the
 * bill. Service answers come from the scenario's supplier_server records, and each call appears in
 * the output as a call line.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForPubReimPCPluginTest {

    /**
     * Base scenario name; the suffix _noserial selects rows with neither serial number nor image.
     */
    private static final String RUN = "invoicecloud_v2_pubreimpc";

    @Test
    void pushedBillTakesItsInvoicesRelatesThemAndIsSaved() {
        String out = HostRuns.run(RUN);
        // One query carries both serial numbers and invoice org 100.
        assertTrue(out.contains("call INVOICECLOUD QueryBySerialNos {serialNos=[S-1, S-2], invoiceOrgId=100}"));
        // offsetamount equals the whole totalamount of 106, and ismapexpense=1 marks the invoice
        // as linked to an expense row.
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "id=21", "invoiceno=0001", "totalamount=106", "offsetamount=106",
                "invoicetype=#1(VAT special)", "ismapexpense=1", "invoicecurrency=#1(Yuan)"));
        assertTrue(HostRuns.hasLine(out, "invoiceandexpense[1] ", "invoiceentryid=22", "expenseentryid=11"));
        // One expense row gathers both invoice numbers and both codes joined by commas, with
        // itemfrom=1.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "invoiceno_entry=0001,0002", "invoicelink=C1,C2", "itemfrom=1"));
        assertTrue(out.contains("operation save done"));
        assertTrue(out.contains("update er_publicreimbursebill #7"));
    }

    @Test
    void invoiceRowsWithoutSerialNumbersAreRecognizedFromTheirImages() {
        String out = HostRuns.run(RUN, run -> {
            // Blanks both rows' serial numbers and gives them image addresses. It then adds a
            // RecognizeImages answer that yields S-1 only.
            JSONArray invoices = run.getJSONObject("db").getJSONArray("er_publicreimbursebill").getJSONObject(0).getJSONArray("invoiceentry");
            invoices.getJSONObject(0).fluentPut("serialno", "").fluentPut("invaddr", "http://img/1.png");
            invoices.getJSONObject(1).fluentPut("serialno", "").fluentPut("invaddr", "http://img/2.png");
            run.getJSONObject("db").getJSONArray("supplier_server").add(JSONObject.parseObject(
                    "{\"server\": \"INVOICECLOUD\", \"api\": \"RecognizeImages\", \"response\": {\"success\": true, \"data\": {\"serialNos\": [\"S-1\"]}}}"));
        });
        // Both image URLs go in one call, and bxdKey joins the entity name and bill id 7 with an
        // underscore.
        assertTrue(out.contains("call INVOICECLOUD RecognizeImages {urls=[http://img/1.png, http://img/2.png], orgId=100, bxdKey=er_publicreimbursebill_7, billNo=PR-7}"));
        // Only the recognized S-1 is then queried.
        assertTrue(out.contains("call INVOICECLOUD QueryBySerialNos {serialNos=[S-1], invoiceOrgId=100}"));
        // the invoice cloud answers both invoices; each fills a row of its own
        assertTrue(HostRuns.hasLine(out, "invoiceentry[2] ", "serialno=S-1", "invoiceno=0001"));
    }

    @Test
    void invoiceRowsWithoutSerialNumberOrImageBringNothing() {
        String out = HostRuns.run(RUN + "_noserial");
        assertFalse(out.contains("QueryBySerialNos"));
        assertFalse(out.contains("invoiceandexpense[0]"));
        // With nothing to query, no link row is written, invoice 21 stays unmapped, and the
        // expense row gets itemfrom=2.
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "id=21", "ismapexpense=0"));
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "itemfrom=2"));
    }

    @Test
    void billTypedInByHandIsLeftAlone() {
        // Removing er_stdconfig from the db is enough to skip both the cloud call and the save.
        String out = HostRuns.run(RUN, run -> run.getJSONObject("db").remove("er_stdconfig"));
        assertFalse(out.contains("call INVOICECLOUD"));
        assertFalse(out.contains("operation save"));
    }

    @Test
    void submittedBillIsNotImportedAgain() {
        // A bill in status B gets no cloud call.
        String out = HostRuns.run(RUN, run -> run.getJSONObject("db").getJSONArray("er_publicreimbursebill")
                .getJSONObject(0).put("billstatus", "B"));
        assertFalse(out.contains("call INVOICECLOUD"));
    }

    @Test
    void fetchButtonImportsTheInvoicesAgain() {
        String out = HostRuns.run(RUN, run -> {
            // With botp_link removed and fetchdatabtn clicked, the invoices are queried and
            // linked, but no save runs.
            run.getJSONObject("db").remove("botp_link");
            run.put("events", JSONArray.parseArray("[[\"itemClick\", \"fetchdatabtn\"]]"));
        });
        assertTrue(out.contains("call INVOICECLOUD QueryBySerialNos"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "id=22", "invoiceno=0002", "ismapexpense=1"));
        assertFalse(out.contains("operation save"));
    }

    @Test
    void anInvoiceCloudAnswerThatCannotBeReadIsShownAndNothingIsSaved() {
        // The push run shows the totalAmount parse error and does not save.
        String pushed = HostRuns.run(RUN, run -> unreadableAnswer(run));
        assertTrue(pushed.contains("error: parseDecimal error, field : totalAmount"));
        assertFalse(pushed.contains("operation save"));

        // The same bad answer through the fetch button shows the same error.
        String fetched = HostRuns.run(RUN, run -> {
            unreadableAnswer(run);
            run.getJSONObject("db").remove("botp_link");
            run.put("events", JSONArray.parseArray("[[\"itemClick\", \"fetchdatabtn\"]]"));
        });
        assertTrue(fetched.contains("error: parseDecimal error, field : totalAmount"));
    }

    /**
     * Puts the non-numeric totalAmount "n/a" into the first invoice of the first supplier_server
     * answer.
     */
    private static void unreadableAnswer(JSONObject run) {
        run.getJSONObject("db").getJSONArray("supplier_server").getJSONObject(0).getJSONObject("response")
                .getJSONArray("data").getJSONObject(0).put("totalAmount", "n/a");
    }
}
