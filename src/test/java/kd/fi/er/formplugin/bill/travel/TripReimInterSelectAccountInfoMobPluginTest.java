/*
 * Tests the mobile page listing the payee accounts of the user and the applier. Confirm returns
 * the ticked ids and closes the page. Each row shows account, department and company, and the list
 * control is set to single select.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripReimInterSelectAccountInfoMobPluginTest {

    @Test
    void confirmReturnsTheTickedAccountsOfUserAndApplier() {
        String out = HostRuns.run("bill_selectaccount");
        assertTrue(out.contains("show form: er_payeer_mob VIEW pk 1"));
        // The ids come back as 4 then 1, and the closed line follows directly.
        assertTrue(out.contains("returned: {selectedIds=[4, 1]}\nclosed"));
        assertTrue(out.contains("shown {payeraccount=6222001, payerdept=Sales, payercompany=Head office}"));
        assertTrue(out.contains("payeraccount=6222002"));
        assertFalse(out.contains("payeraccount=6222005"));
        assertTrue(out.contains("control billlistap: {ismul=false}"));
    }

    @Test
    void confirmWithoutTickedRowsReturnsNoIds() {
        String out = HostRuns.run("bill_selectaccount_none");
        // With nothing ticked, an empty map is returned, not an empty selectedIds list.
        assertTrue(out.contains("returned: {}\nclosed"));
        assertFalse(out.contains("show form"));
        assertFalse(out.contains("ismul"));
    }

    @Test
    void applierWhoIsTheUserAddsNoOtherAccounts() {
        // With applierId 7, the applier is the user, so the applier's account 6222002 no longer
        // shows while the user's 6222004 still does.
        String out = HostRuns.run("bill_selectaccount", r -> r.getJSONObject("params").put("applierId", "7"));
        assertFalse(out.contains("payeraccount=6222002"));
        assertTrue(out.contains("payeraccount=6222004"));
    }

    @Test
    void partTimeDepartmentIsNotThePayersDepartment() {
        String out = HostRuns.run("bill_selectaccount");
        // For the account whose department is a part-time one, department and company are shown
        // blank.
        assertTrue(out.contains("shown {payeraccount=6222002, payerdept=, payercompany=}"));
    }
}
