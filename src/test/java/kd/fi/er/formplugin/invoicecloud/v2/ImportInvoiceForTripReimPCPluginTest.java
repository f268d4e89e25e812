/*
 * Checks the PC trip-reimbursement import of invoice-cloud invoices: picked invoices become item
 * rows under the first trip and rows of the bill's invoice entry. Each test starts from the same
 * run, some editing its JSON first (the store under "db", the bill under "data", the events). It
 * then asserts on the printed form calls, tips and rows. The helpers cfg and invoices reach the
 * company's invoice-cloud settings and the supplier server's canned answer, which several edits
 * change.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForTripReimPCPluginTest {

    private static final String RUN = "invoicecloud_v2_tripreimpc";

    @Test
    void pickedInvoicesBecomeItemRowsOfTheTrip() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("show form: er_invoicecloudpage_pc ADDNEW {actionType=selectInvoice, taxRegNum=91440300TAX, invoiceOrgId=100"));
        assertTrue(out.contains("call INVOICECLOUD QueryBySerialNos {serialNos=[S-1, S-2], invoiceOrgId=100}"));
        // By default the tax stays out of the item amount: invoice 0001 gives orientryamount 100
        // next to taxamount 6.
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "orientryamount=100", "taxamount=6",
                "notaxamount=100", "invoiceno_entry=0001", "invoicelink=C1", "itemfrom=1"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[1] ", "orientryamount=55", "invoiceno_entry=0002"));
        // The trip total sums its item rows: 100 + 55 = 155.
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "tripamount=155"));
        // The whole 55 of S-2 is offset against the bill.
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-2", "totalamount=55", "offsetamount=55"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-1", "invoicetype=10", "taxamount_invoice=6"));
    }

    @Test
    void importIsRefusedWhileTheBillHasNoTrip() {
        String out = HostRuns.run(RUN + "_notrip");
        assertTrue(out.contains("tip: 请先添加行程，再导入发票。"));
        assertFalse(out.contains("call INVOICECLOUD"));
    }

    @Test
    void taxIsKeptInTheAmountWhenTheCompanyImportsNonDeductibleTax() {
        // With the company flag set, the 6 of tax stays in the amount: 100 + 6 = 106, and the trip
        // total becomes 106 + 55 = 161.
        String out = HostRuns.run(RUN, run -> cfg(run).put("nonoffsetimporttaxamount", true));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "orientryamount=106", "notaxamount=100"));
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "tripamount=161"));
    }

    @Test
    void invoicesAlreadyOnTheBillOrOnATripItemAreNotImportedAgain() {
        String out = HostRuns.run(RUN, run -> {
            JSONObject data = run.getJSONObject("data");
            // 0001 is put in the bill's invoice entry and 0002 on a trip item row, so each invoice
            // is already held in a different place.
            data.put("invoiceentry", JSONArray.parseArray("[{\"serialno\": \"S-1\", \"invoiceno\": \"0001\"}]"));
            data.put("tripentry", JSONArray.parseArray("[{\"entryentity\": [{\"invoiceno_entry\": \"0002\", \"orientryamount\": 55}]}]"));
        });
        // The tip names 0001, the invoice already in the bill's invoice entry.
        assertTrue(out.contains("tip: 以下发票已存在，不再重复导入：0001"));
        // S-2 is written as the bill's invoice, but its trip item row stands already
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-2"));
        assertFalse(out.contains("tripentry[0].entryentity[1]"));
        // The trip total stays 55, from the only item row already there.
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "tripamount=55"));
    }

    @Test
    void invoiceOfAnUnknownTypeStopsTheImport() {
        // Drops the second row of er_invoicetype from the store, so the business check of the
        // picked invoices fails.
        String out = HostRuns.run(RUN, run -> run.getJSONObject("db").getJSONArray("er_invoicetype").remove(1));
        assertTrue(out.contains("发票业务检查不通过，原因：发票类型不存在：0002"));
        // A failed check writes nothing: neither invoice rows nor item rows.
        assertFalse(out.contains("invoiceentry[0]"));
        assertFalse(out.contains("entryentity[0]"));
    }

    @Test
    void proformaInvoiceInAnotherCurrencyThanTheTripIsRefused() {
        String out = HostRuns.run(RUN, run -> {
            // Turns on the currency-on-trip parameter keyed for org 100. It also makes the second
            // invoice type proforma and the second invoice USD, while the first trip stays in CNY.
            run.put("sysparams", JSONObject.parseObject("{\"er.100.iscurrencyshowintripentry\": \"true\"}"));
            JSONObject db = run.getJSONObject("db");
            db.put("bd_currency", JSONArray.parseArray("[{\"id\": 1, \"number\": \"CNY\", \"name\": \"Yuan\"}, {\"id\": 2, \"number\": \"USD\", \"name\": \"Dollar\"}]"));
            db.getJSONArray("er_invoicetype").getJSONObject(1).put("proforma", true);
            invoices(run).getJSONObject(1).put("currencyId", 2);
            run.getJSONObject("data").put("billkind", "0");
            run.getJSONObject("data").getJSONArray("tripentry").getJSONObject(0).put("tripcurrency", 1);
        });
        // The message shows the trip currency as its name directly followed by its number.
        assertTrue(out.contains("发票币种（Dollar）与报销单的行程币种（YuanCNY）不一致"));
        assertFalse(out.contains("invoiceentry[0]"));
    }

    @Test
    void companyWithoutInvoiceCloudHidesTheImport() {
        String out = HostRuns.run(RUN, run -> {
            // Without the company's invoice-cloud settings and with no events, opening the bill
            // alone must hide both buttons.
            run.getJSONObject("db").remove("er_invoicecloudcfg");
            run.put("events", new JSONArray());
        });
        assertTrue(out.contains("control selectinvoice: {visible=false}"));
        assertTrue(out.contains("control viewinvoice: {visible=false}"));
    }

    @Test
    void viewInvoiceListsTheBillsInvoicesOnTheInvoiceCloud() {
        String out = HostRuns.run(RUN, run -> {
            run.getJSONObject("data").put("invoiceentry", JSONArray.parseArray(
                    "[{\"serialno\": \"S-7\", \"invoiceno\": \"0007\"}, {\"serialno\": \"S-8\", \"invoiceno\": \"0008\"}]"));
            run.put("events", JSONArray.parseArray("[[\"itemClick\", \"viewinvoice\"]]"));
        });
        // The view form gets the serial numbers of the bill's invoice rows in row order.
        assertTrue(out.contains("show form: er_invoicecloudpage_pc ADDNEW {isPc=true, operation=view, invoiceOrgId=100, serialNos=[S-7, S-8]}"));
    }

    private static JSONObject cfg(JSONObject run) {
        // First row of the company's invoice-cloud settings in the run's store.
        return run.getJSONObject("db").getJSONArray("er_invoicecloudcfg").getJSONObject(0);
    }

    private static JSONArray invoices(JSONObject run) {
        // The invoices in the supplier server's canned response, as the JSON array the tests edit
        // in place.
        return run.getJSONObject("db").getJSONArray("supplier_server").getJSONObject(0)
                .getJSONObject("response").getJSONArray("data");
    }
}
