/*
 * Checks the invoice import from the header of the PC new trip reimbursement. Picked invoices land
 * in the invoice entry with no detail rows. A company without a registered name opens no page, and
 * one without invoice cloud config hides the import item.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForNewTripReimHeadPCPluginTest {

    @Test
    void headerImportWritesThePickedInvoices() {
        String out = HostRuns.run("invoicecloud_v2_newtripheadpc");
        assertTrue(out.contains("show form: er_invoicecloudpage_pc ADDNEW {actionType=selectInvoice, taxRegNum=91440300TAX"));
        // S-1 keeps its total of 106 while 100 is offset.
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-1", "totalamount=106", "offsetamount=100"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-2", "invoicetype=#2(Train ticket)"));
        // This substring also matches nested and expense rows, so none may be printed.
        assertFalse(out.contains("entryentity[0]"));
    }

    @Test
    void companyWithoutRegisteredNameOpensNoPage() {
        String out = HostRuns.run("invoicecloud_v2_newtripheadpc_nofirm");
        assertTrue(out.contains("tip: 当前费用承担公司的企业工商登记名称未填写"));
        assertFalse(out.contains("show form"));
    }

    @Test
    void companyWithoutInvoiceCloudOffersNoImport() {
        String out = HostRuns.run("invoicecloud_v2_newtripheadpc", run -> {
            // With er_invoicecloudcfg removed and importinvoice clicked, that control is hidden. A
            // tip then says invoice cloud is not enabled for the organization.
            run.getJSONObject("db").remove("er_invoicecloudcfg");
            run.put("events", JSONArray.parseArray("[[\"itemClick\", \"importinvoice\"]]"));
        });
        assertTrue(out.contains("control importinvoice: {visible=false}"));
        assertTrue(out.contains("tip: 当前组织未启用发票云，请先启用。"));
    }
}
