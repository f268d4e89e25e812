/*
 * Runs amount_quotamob (the mobile entry page) and amount_quotapc (the PC entry form). It follows
 * the remaining-quota field, travelbalanceamount or tripbalanceamount, through transcript lines of
 * the form "old -> new", where "--" means no balance is shown. Each test removes or changes one
 * input and checks that the balance falls to "--" or to zero: the happen date, the bill status,
 * the quota system parameters, the er_reimburseamount table, the item's reimctltype, the parent
 * form or the currency. The default events also pick two travelers, and both forms reset the
 * choice to a single traveler with a tip.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

/** The remaining expense quota on trip reimbursement entries (mobile entry page and PC entry form). */
class TripReimQuotaTest {

    @Test
    void mobileEntryShowsThePersonsMonthlyBalanceAndKeepsOneTraveler() {
        String out = HostRuns.run("amount_quotamob");
        // Steps in order: the balance loads as 1,500.00; it is hidden when the item is cleared;
        // the traveler picker is switched to single select; two travelers are picked; the balance
        // shows as 650.00; then the reset tip appears.
        assertTrue(out.contains("changed travelbalanceamount[0]:  -> ¥1,500.00\n"
                + "changed travelbalanceamount[0]: ¥1,500.00 -> --\n"
                + "f7 trip2travelers single select\n"
                + "f7 trip2travelers: #1 #2\n"
                + "changed travelbalanceamount[0]: -- -> ¥650.00\n"
                + "tip: 个人额度控制不支持“多出差人”场景，出差人已重置，请重新选择单个出差人。"), out);
        // The "==" right after the row shows that only the first traveler is left.
        assertTrue(out.contains("entryentity[0].trip2travelers[0] fbasedataid=#1(Li Lei)\n=="), out);
        // The happen date picker gets a maximum date.
        assertTrue(out.contains("control travelhappendate: {maxDate=2026-03-20}"), out);
    }

    @Test
    void anAuditedBillLeavesItsOwnUseOutOfTheBalance() {
        String out = HostRuns.run("amount_quotamob", r -> {
            // Billstatus C gives 1,800.00, which is 300.00 more than the default 1,500.00, because
            // the bill's own use is no longer taken off.
            r.getJSONObject("data").put("billstatus", "C");
            r.remove("events");
        });
        assertTrue(out.contains("changed travelbalanceamount[0]:  -> ¥1,800.00"), out);
    }

    @Test
    void noBalanceWithoutHappenDateOrForOtherStatuses() {
        String noDate = HostRuns.run("amount_quotamob", r -> {
            // Without a happen date the balance shows "--".
            firstRow(r, "entryentity").remove("travelhappendate");
            r.remove("events");
        });
        assertTrue(noDate.contains("changed travelbalanceamount[0]:  -> --"), noDate);
        String closed = HostRuns.run("amount_quotamob", r -> {
            // Status G is not one of the statuses that show a balance.
            r.getJSONObject("data").put("billstatus", "G");
            r.remove("events");
        });
        assertTrue(closed.contains("changed travelbalanceamount[0]:  -> --"), closed);
    }

    @Test
    void noBalanceWhenTheCompanyDoesNotControlQuotasOrThisBillKind() {
        String off = HostRuns.run("amount_quotamob", r -> {
            // Removing er.10.isenablereimbursecontrol turns off quota display.
            r.getJSONObject("sysparams").remove("er.10.isenablereimbursecontrol");
            r.remove("events");
        });
        assertTrue(off.contains("changed travelbalanceamount[0]:  -> --"), off);
        String otherKinds = HostRuns.run("amount_quotamob", r -> {
            // Setting er.10.empcltbill to 1 and er.10.deptcltbill to 3 leaves this bill kind out
            // of control.
            r.getJSONObject("sysparams").put("er.10.empcltbill", "1");
            r.getJSONObject("sysparams").put("er.10.deptcltbill", "3");
            r.remove("events");
        });
        assertTrue(otherKinds.contains("changed travelbalanceamount[0]:  -> --"), otherKinds);
    }

    @Test
    void aMissingQuotaShowsZeroOrNothingByControlType() {
        String strict = HostRuns.run("amount_quotamob", r -> {
            // Without a quota record, the default control type shows ¥0.00, while reimctltype 2
            // shows "--".
            r.getJSONObject("db").remove("er_reimburseamount");
            r.remove("events");
        });
        assertTrue(strict.contains("changed travelbalanceamount[0]:  -> ¥0.00"), strict);
        String loose = HostRuns.run("amount_quotamob", r -> {
            r.getJSONObject("db").remove("er_reimburseamount");
            r.getJSONObject("db").getJSONArray("er_expenseitemedit").getJSONObject(0).put("reimctltype", "2");
            r.remove("events");
        });
        assertTrue(loose.contains("changed travelbalanceamount[0]:  -> --"), loose);
    }

    @Test
    void clearingTheExpenseItemHidesTheBalance() {
        // Clearing the item on row 0 takes the balance from its loaded value to "--". The PC form
        // uses tripexpenseitem and tripbalanceamount instead.
        String mob = HostRuns.run("amount_quotamob", r -> r.put("events",
                JSONArray.parseArray("[[\"setValue\", \"travelexpenseitem\", null, 0]]")));
        assertTrue(mob.contains("changed travelbalanceamount[0]: ¥1,500.00 -> --"), mob);
        String pc = HostRuns.run("amount_quotapc", r -> r.put("events",
                JSONArray.parseArray("[[\"setValue\", \"tripexpenseitem\", null]]")));
        assertTrue(pc.contains("changed tripbalanceamount[0]: ¥1,800.00 -> --"), pc);
    }

    @Test
    void pcEntryShowsPersonAndDepartmentBalancesAndResetsTravelers() {
        String out = HostRuns.run("amount_quotapc");
        // PC sequence: 1,800.00, then "--" when the item is cleared, then 15,500.00, then back to
        // 1,800.00, and then the traveler tip.
        assertTrue(out.contains("changed tripbalanceamount[0]:  -> ¥1,800.00\n"
                + "changed tripbalanceamount[0]: ¥1,800.00 -> --\n"
                + "changed tripbalanceamount[0]: -- -> ¥15,500.00\n"
                + "changed tripbalanceamount[0]: ¥15,500.00 -> ¥1,800.00\n"
                + "tip: 个人额度控制不支持“多出差人”场景"), out);
        assertTrue(out.contains("tripentry[0].travelers[0] fbasedataid=#1(Li Lei)\n=="), out);
    }

    @Test
    void pcEntryQuotaCurrencyFollowsTheCompanySetting() {
        String out = HostRuns.run("amount_quotapc", r -> {
            // With personctlcurrency set to 1, the quota is shown in the parent bill's currency 2,
            // added here with sign $ and 2 decimals, so the balance reads $0.00.
            r.getJSONObject("sysparams").put("er.10.personctlcurrency", "1");
            r.getJSONObject("parent").getJSONObject("data").put("currency", 2);
            r.getJSONObject("db").getJSONArray("bd_currency").add(JSONObject.parseObject(
                    "{\"id\": 2, \"number\": \"USD\", \"name\": \"Dollar\", \"sign\": \"$\", \"amtprecision\": 2}"));
            // An empty events list leaves only the initial load line.
            r.put("events", new JSONArray());
        });
        assertTrue(out.contains("changed tripbalanceamount[0]:  -> $0.00"), out);
    }

    @Test
    void pcEntryShowsNothingForAMissingQuotaOfLooseControl() {
        String out = HostRuns.run("amount_quotapc", r -> {
            r.getJSONObject("db").remove("er_reimburseamount");
            r.getJSONObject("db").getJSONArray("er_expenseitemedit").getJSONObject(0).put("reimctltype", "2");
            r.put("events", new JSONArray());
        });
        assertTrue(out.contains("changed tripbalanceamount[0]:  -> --"), out);
        // Loose control must not fall back to a zero balance.
        assertFalse(out.contains("¥0.00"), out);
    }

    @Test
    void pcEntryOutsideATripReimbursementDoesNothing() {
        // When the parent is a daily reimbursement bill, the form writes no balance, no tip and no
        // date cap.
        String out = HostRuns.run("amount_quotapc", r -> r.getJSONObject("parent").put("form", "er_dailyreimbursebill"));
        assertFalse(out.contains("tripbalanceamount[0]:") || out.contains("tip:") || out.contains("maxDate"), out);
    }

    @Test
    void pcEntryWithoutCurrencyShowsNoBalance() {
        String out = HostRuns.run("amount_quotapc", r -> {
            // Without a currency on the row, the balance is "--".
            firstRow(r, "tripentry").remove("tripcurrency");
            r.put("events", new JSONArray());
        });
        assertTrue(out.contains("changed tripbalanceamount[0]:  -> --"), out);
    }

    /**
     * Returns the first row of the named entry in the run's data, so that a test can remove a cell
     * from it.
     */
    private static JSONObject firstRow(JSONObject run, String entry) {
        return run.getJSONObject("data").getJSONArray(entry).getJSONObject(0);
    }
}
