/*
 * Checks the mobile page for picking a payer bank account in the daily_acctselect_mob scenario. On
 * opening, the page lists the payee's accounts with a masked account_label. Search text narrows
 * the list, and a blank search restores it. The picked account is returned to the parent form, and
 * then the page closes.
 */
package kd.fi.er.formplugin.daily.mob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class PublicReimBankAccountSelectTest {

    @Test
    void searchNarrowsTheAccountsAndAPickedOneGoesBackToTheParent() {
        String out = HostRuns.run("daily_acctselect_mob");
        // The returned line must be followed directly by closed, so the return happens before the
        // close.
        assertTrue(out.contains("returned: AccountInfo{payer 100000000005, 6225880011223344, Acme Trading}\nclosed"), out);
        // The label keeps the first four and last four digits and masks the eight in between.
        assertTrue(out.contains("account_label=6225********3344"), out);
        assertFalse(out.contains("accountentryentity[1]"), out);
    }

    @Test
    void openingListsEveryAccountOfThePayee() {
        String out = HostRuns.run("daily_acctselect_mob", r -> r.remove("events"));
        // Without events, only the opening is seen; the default panel is hidden once accounts are
        // listed.
        assertTrue(out.contains("control defaultflexpanelap: {visible=false}"), out);
        String first = out.substring(out.indexOf("accountentryentity[0]"), out.indexOf("accountentryentity[1]"));
        for (String value : new String[]{"accountname=Acme Ltd", "bebank=#1(ICBC Shenzhen)", "currency=#1(CNY)",
                "isdefault=true", "account_label=6222********2233", "account=6222020200112233"}) {
            assertTrue(first.contains(value), first);
        }
        assertTrue(out.contains("accountentryentity[1] seq=2, accountname=Acme Trading"), out);
    }

    @Test
    void searchWithoutMatchesEmptiesTheListAndBlankSearchRestoresIt() {
        // No account matches 9999, so the list must end up empty.
        String none = HostRuns.run("daily_acctselect_mob", r -> r.put("events",
                JSONArray.parseArray("[[\"searchText\", \"mobilesearchap\", \"9999\"]]")));
        assertFalse(none.contains("accountentryentity[0]"), none);
        String all = HostRuns.run("daily_acctselect_mob", r -> r.put("events",
                JSONArray.parseArray("[[\"searchText\", \"mobilesearchap\", \"9999\"], [\"searchText\", \"mobilesearchap\", \" \"]]")));
        assertTrue(all.contains("accountentryentity[1]"), all);
    }

    @Test
    void withoutPayerNothingIsListed() {
        String out = HostRuns.run("daily_acctselect_mob", r -> {
            // Without payerId the page is not filled: neither the panel control nor any row is
            // printed.
            r.getJSONObject("params").remove("payerId");
            r.remove("events");
        });
        assertFalse(out.contains("defaultflexpanelap"), out);
        assertFalse(out.contains("accountentryentity[0]"), out);
    }
}
