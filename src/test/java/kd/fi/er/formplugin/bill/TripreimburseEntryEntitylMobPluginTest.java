/*
 * Checks the mobile view of one expense row of a trip reimbursement. The bill_tripreimentry
 * scenario shows row 502 with its icon, joined invoice numbers and budget flags. It opens
 * er_invoicecloudpage_m for invoice org 100 with only this row's invoices, SN-7 and SN-8 but not
 * SN-9. The _norow scenario keeps the header but shows no row and opens no form. Both runs hide
 * balancedistance.
 */
package kd.fi.er.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripreimburseEntryEntitylMobPluginTest {

    @Test
    void expenseRowIsShownAndItsInvoicesOpenInTheInvoiceCloud() {
        String out = HostRuns.run("bill_tripreimentry");
        assertTrue(out.contains("id=502, expenseitem=#12(Hotel)"));
        // The row's invoice numbers are joined with ", " into invoiceno_entry and the label.
        assertTrue(out.contains("billno=CLBX-001, invoiceno_entry=INV-7, INV-8, showbudget=1"));
        assertTrue(out.contains("tripbudgetdisplay=2"));
        assertTrue(out.contains("control imageap: {url=/icons/hotel.png}"));
        assertTrue(out.contains("control invoicenolabel: {text=INV-7, INV-8}"));
        assertTrue(out.contains("show form: er_invoicecloudpage_m"));
        assertTrue(out.contains("invoiceOrgId=100"));
        assertTrue(out.contains("SN-7") && out.contains("SN-8"));
        // SN-9 belongs to another row, so it must not be passed to the invoice page.
        assertFalse(out.contains("SN-9"));
        assertTrue(out.contains("control balancedistance: {visible=false}"));
    }

    @Test
    void missingRowKeepsTheHeaderAndOpensNoInvoices() {
        String out = HostRuns.run("bill_tripreimentry_norow");
        assertTrue(out.contains("billno=CLBX-001"));
        assertFalse(out.contains("expenseitem="));
        assertFalse(out.contains("show form"));
        assertTrue(out.contains("control balancedistance: {visible=false}"));
    }
}
