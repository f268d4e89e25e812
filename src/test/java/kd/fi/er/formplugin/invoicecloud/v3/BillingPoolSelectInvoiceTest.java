/*
 * Checks importing invoices into the billing pool. The invoice cloud's page opens with the user's
 * tax number and the invoice org, and each returned invoice is inserted as a new pool bill, then
 * opened for editing. Other runs cover picking on the cloud's page, a company without invoice
 * cloud config, a user without a department, and a close with no invoices.
 */
package kd.fi.er.formplugin.invoicecloud.v3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class BillingPoolSelectInvoiceTest {

    @Test
    void importedInvoicesBecomeNewPoolBills() {
        String out = HostRuns.run("invoicecloud_v3_billingpoolselect");
        assertTrue(out.contains("show form: rim_fpzs_main ADDNEW {dataEntityName=er_billingpool, taxRegNum=91440300TAX,"
                + " entityName=er_billingpool, invoiceOrgId=100, billId=0, operation=import, billNo=, serialNo=, optMode=1}"), out);
        // A new pool bill starts in status A with invoicefrom=1, and its oribalanceamount is the
        // invoice's amount, here 318.
        assertTrue(HostRuns.hasLine(out, "insert er_billingpool #100001 [", "billstatus=A", "org=101", "costcompany=100",
                "collector=7", "serialno=S-701", "oribalanceamount=318", "invoicefrom=1", "company=100", "invoicedate=2026-12-05"), out);
        assertTrue(HostRuns.hasLine(out, "insert er_billingpool #100002 [", "serialno=S-702", "oribalanceamount=99.5"), out);
        // The new bills open for editing in insert order, 100001 then 100002.
        assertTrue(out.contains("show form: er_billingpool EDIT pk 100001\nshow form: er_billingpool EDIT pk 100002\n"), out);
        assertFalse(out.contains("serialno=S-OLD, oribalanceamount=50, invoicefrom"), out);
    }

    @Test
    void invoicesPickedOnTheInvoiceCloudsPageBecomePoolBills() {
        String out = HostRuns.run("invoicecloud_v3_billingpoolpick");
        assertTrue(HostRuns.hasLine(out, "insert er_billingpool #100001 [", "serialno=S-991", "oribalanceamount=141.6",
                "collector=9"), out);
    }

    @Test
    void aCompanyWithoutInvoiceCloudMayNotImport() {
        // Without er_invoicecloudcfg the tip shows and the cloud page never opens.
        String out = HostRuns.run("invoicecloud_v3_billingpoolselect", r -> r.getJSONObject("db").remove("er_invoicecloudcfg"));
        assertTrue(out.contains("当前费用承担公司未启用发票云，请先启用。"), out);
        assertFalse(out.contains("show form: rim_fpzs_main"), out);
    }

    @Test
    void aUserWithoutDepartmentOpensThePageWithoutTaxpayer() {
        String out = HostRuns.run("invoicecloud_v3_billingpoolselect", r -> {
            // Dropping the user's department entries leaves taxRegNum null; the second event is
            // removed as well.
            r.getJSONObject("db").getJSONArray("bos_user").getJSONObject(0).remove("entryentity");
            r.getJSONArray("events").remove(1);
        });
        assertTrue(out.contains("show form: rim_fpzs_main ADDNEW {dataEntityName=er_billingpool, taxRegNum=null,"), out);
    }

    @Test
    void closingWithoutInvoicesMakesNoBill() {
        // Replaces the second event with a close by the select handler carrying an empty
        // invoiceData list.
        String out = HostRuns.run("invoicecloud_v3_billingpoolselect", r -> r.getJSONArray("events").set(1,
                JSONArray.parseArray("[\"closed\", \"BillingPoolSelectInvoicePcHandler\", {\"invoiceData\": []}]")));
        assertFalse(out.contains("insert er_billingpool"), out);
    }
}
