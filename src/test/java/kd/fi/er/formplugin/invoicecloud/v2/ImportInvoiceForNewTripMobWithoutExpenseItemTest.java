/*
 * Checks the mobile new trip reimbursement that imports invoices into the invoice entry without
 * creating detail rows. Runs go through HostRuns, and one test also reads the models of pages by
 * their ids through FormView.openPage. The tests cover the mobile invoice page, the click key kept
 * in the page cache and the invoice log. They also cover trip cards and total labels, the stops
 * when the cost company or registered name is missing, empty or foreign returns, and invoices
 * already on the bill.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForNewTripMobWithoutExpenseItemTest {

    private static final String RUN = "invoicecloud_v2_newtripmobnonauto";

    @Test
    void invoicesOfTheMobilePageAreWrittenWithoutItemRows() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("show form: er_invoicecloudpage_m"));
        // The clicked key is kept in the page cache as addinvoice2. Without a cost company it
        // stays null, as billWithoutCostCompanyOpensNoPage shows.
        assertTrue(out.contains("pagecache clickKey=addinvoice2"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[0] ", "serialno=S-1", "offsetamount=100"));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-2", "offsetamount=55"));
        // An import writes an er_invoicelog row of type WEB_REQUEST.
        assertTrue(HostRuns.hasLine(out, "insert er_invoicelog ", "optype=WEB_REQUEST"));
        // The substring "entryentity[0]" also matches "expenseentryentity[0]" and
        // "tripentry[0].entryentity[0]", so no detail row of any kind may be printed.
        assertFalse(out.contains("entryentity[0]"));
    }

    @Test
    void importedInvoicesReachEveryTripCardAndTheTotals() {
        String out = HostRuns.run(RUN + "_cards");
        assertTrue(out.contains("show form: er_diy_gridtrireimburse ADDNEW {elementId=div1}"), out);
        // The total label is printed with a currency sign and two decimals.
        assertTrue(out.contains("control lbl_totalamount: {text=¥318.40}"), out);
        for (String card : new String[]{"er_diy_gridtrireimburse-1", "er_diy_gridtrireimburse-2"}) {
            // Each of the two card pages must hold S-171 in row 0 of serialno. The card id is the
            // failure message.
            assertEquals("S-171", FormView.openPage(card).getModel().getValue("serialno", 0), card);
        }
    }

    @Test
    void eachImportedInvoiceCountsOnceInTheLabel() {
        String out = HostRuns.run(RUN + "_count");
        // Three invoices are counted once each. The total carries a thousands separator, as in
        // 1,621.50.
        assertTrue(out.contains("control lbl_invoicecount: {text=3}"), out);
        assertTrue(out.contains("control lbl_totalamount: {text=¥1,621.50}"), out);
    }

    @Test
    void billWithoutCostCompanyOpensNoPage() {
        String out = HostRuns.run(RUN + "_nocompany");
        assertTrue(out.contains("tip: 费用承担公司为空，请先填写费用承担公司。"));
        assertFalse(out.contains("show form"));
        assertTrue(out.contains("pagecache clickKey=null"));
    }

    @Test
    void companyWithoutFirmNameOpensNoPage() {
        String out = HostRuns.run(RUN, run -> run.getJSONObject("db").getJSONArray("er_invoicecloudcfg")
                .getJSONObject(0).remove("firmname"));
        assertTrue(out.contains("tip: 当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。"));
        assertFalse(out.contains("show form"));
    }

    @Test
    void returnWithoutInvoicesOrUnderAnotherActionImportsNothing() {
        // The events become a click on addinvoice and a close of IMPORT_INVOICE_IN_MOB with empty
        // invoiceData and attachData. The page opens but no invoice row is written.
        String empty = HostRuns.run(RUN, run -> run.put("events", JSONArray.parseArray(
                "[[\"click\", \"addinvoice\"], [\"closed\", \"IMPORT_INVOICE_IN_MOB\", {\"invoiceData\": [], \"attachData\": []}]]")));
        assertTrue(empty.contains("show form: er_invoicecloudpage_m"));
        assertFalse(empty.contains("invoiceentry[0]"));
        // This run replaces the second element of the second event with "addinvoice", so the close
        // arrives under another key. Nothing is written and nothing is logged.
        String other = HostRuns.run(RUN, run -> run.getJSONArray("events").getJSONArray(1).set(1, "addinvoice"));
        assertFalse(other.contains("invoiceentry[0]"));
        assertFalse(other.contains("insert er_invoicelog"));
    }

    @Test
    void invoiceAlreadyOnTheBillIsNotImportedAgain() {
        // The bill already holds S-1, so only S-2 is added, as row 1, and no row 2 appears.
        String out = HostRuns.run(RUN, run -> run.getJSONObject("data").put("invoiceentry",
                JSONArray.parseArray("[{\"serialno\": \"S-1\", \"invoiceno\": \"0001\", \"totalamount\": 106}]")));
        assertTrue(HostRuns.hasLine(out, "invoiceentry[1] ", "serialno=S-2"));
        assertFalse(out.contains("invoiceentry[2]"));
    }
}
