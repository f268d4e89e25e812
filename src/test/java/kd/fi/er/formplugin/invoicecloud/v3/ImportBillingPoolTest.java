/*
 * Checks importing billing-pool bills as invoice rows of reimbursement bills. A list picker opens
 * with the bill's company, org, cost company and reimbursers, and each picked pool bill becomes an
 * invoice row carrying its pool id, with an invoice log record written. Runs cover daily, public
 * and trip bills, missing pool config, duplicates, an unknown type, a deducting taxpayer, the
 * cloud's import switch, and a callback from another handler.
 */
package kd.fi.er.formplugin.invoicecloud.v3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ImportBillingPoolTest {

    @Test
    void pickedPoolBillsBecomeInvoiceRows() {
        String out = HostRuns.run("invoicecloud_v3_importbilling");
        assertTrue(out.contains("show form: bos_listf7 ADDNEW {company=100, org=101, costcompany=100, multiReimburse=[Ann]}"), out);
        // The whole total of 212 is reimbursable, so offsetamount is also 212; billingpoolid keeps
        // the pool bill's id 501.
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-501", "billingpoolid=501", "totalamount=212",
                "offsetamount=212", "invoicetype=#1(VAT invoice)"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-502", "billingpoolid=502", "invoicetype=#2(Railway ticket)"), out);
        assertTrue(out.contains("insert er_invoicelog"), out);
    }

    @Test
    void onAPublicBillTheExpenseRowsKeepTheirTax() {
        String out = HostRuns.run("invoicecloud_v3_pubbilling");
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-442", "billingpoolid=442"), out);
        // On a public bill the expense rows keep their taxes of 4.6 and 9.3.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "taxamount=4.6"), out);
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "taxamount=9.3"), out);
    }

    @Test
    void aTripBillImportsPoolBillsToo() {
        String out = HostRuns.run("invoicecloud_v3_tripbilling");
        // On the trip bill invoicetype appears as the plain value 88 rather than as #id(name).
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-771", "billingpoolid=771", "invoicetype=88",
                "invoicedate=2026-09-21"), out);
    }

    @Test
    void noPoolConfigurationStopsBeforeTheList() {
        // Without er_billingpoolconfig the tip shows and no form opens.
        String out = HostRuns.run("invoicecloud_v3_importbilling", r -> db(r).remove("er_billingpoolconfig"));
        assertTrue(out.contains("当前组织未启用账单池配置，请先启用。"), out);
        assertFalse(out.contains("show form"), out);
    }

    @Test
    void invoicesAlreadyOnTheBillAreLeftOut() {
        // Puts S-501, invoice 20000501, on the bill as row 0 beforehand.
        String out = HostRuns.run("invoicecloud_v3_importbilling", r -> r.getJSONObject("data").put("invoiceentry",
                JSONArray.parseArray("[{\"id\": 77, \"serialno\": \"S-501\", \"invoiceno\": \"20000501\"}]")));
        // The duplicate is named in the tip, and only S-502 is added, as row 1 after the existing
        // row.
        assertTrue(out.contains("以下发票已存在，不再重复导入：20000501"), out);
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-502"), out);
        assertFalse(out.contains("invoiceentry[2]"), out);
    }

    @Test
    void anUnknownInvoiceTypeStopsTheImport() {
        String out = HostRuns.run("invoicecloud_v3_importbilling",
                r -> db(r).getJSONArray("er_billingpool").getJSONObject(1).put("invoicetype", "99"));
        assertTrue(out.contains("发票业务检查不通过，原因：发票类型不存在：20000502"), out);
        assertFalse(out.contains("invoiceentry["), out);
    }

    @Test
    void aDeductingCompanyReimbursesTheAmountLessTax() {
        String out = HostRuns.run("invoicecloud_v3_importbilling", r -> {
            // Sets taxpayer type 1 for org 100 through sysparams, and replaces the events with one
            // close that picks 501.
            r.put("sysparams", JSONObject.parseObject("{\"er.100.taxpayertype\": \"1\"}"));
            r.put("events", JSONArray.parseArray("[[\"closed\", \"ImportBillingPoolPcHandler\", {\"listSelectedRows\": [501]}]]"));
        });
        // pool bills carry no tax, so the whole balance stays reimbursable
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "offsetamount=212"), out);
    }

    @Test
    void withoutTheCloudsOwnImportNothingIsRead() {
        // Turns xhenable off on the first invoice cloud config record.
        String out = HostRuns.run("invoicecloud_v3_importbilling",
                r -> db(r).getJSONArray("er_invoicecloudcfg").getJSONObject(0).put("xhenable", false));
        assertFalse(out.contains("invoiceentry["), out);
    }

    @Test
    void aCallbackOfAnotherBillsActionIsIgnored() {
        String out = HostRuns.run("invoicecloud_v3_importbilling", r -> r.getJSONArray("events").set(1,
                JSONArray.parseArray("[\"closed\", \"NewTripReimSelectInvoicePcHandler\", {\"listSelectedRows\": [501]}]")));
        assertFalse(out.contains("invoiceentry["), out);
    }

    /**
     * Shortcut to the run's db object, the tables the scenario starts from.
     */
    static JSONObject db(JSONObject run) {
        return run.getJSONObject("db");
    }
}
