/*
 * Runs the fetch-checking-bill scenario through HostRuns and checks the printed trace of supplier
 * calls, tips, control states and cache contents. Each test starts from the stored scenario and
 * may first edit its JSON in a lambda: form data, db tables, events or the app cache. It then
 * matches substrings of the returned text. The default run lists bills, fetches each eligible one,
 * returns success and clears the fetch lock. The other tests check that a guard or a missing
 * processor ends the run with a tip or a failed result.
 */
package kd.fi.er.formplugin.trip.checking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class GetCheckingBillPluginTest {

    private static final String RUN = "trip_checking_fetch";

    @Test
    void didiHotelBillsOfTheOrgAreSyncedOncePerBillAndTheLockIsReleased() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("call DIDI D_SyncCheckBill_List {"), out);
        // The list request carries operationtype=3, the type whose listed bills lead to the hotel
        // calls checked next.
        assertTrue(out.contains("operationtype=3"), out);
        // There must be exactly two hotel calls, one for each eligible bill, so a repeated bill or
        // an extra call fails the test.
        assertTrue(count(out, "call DIDI D_SyncCheckBill_Hotel") == 2, out);
        assertTrue(out.contains("bill_id=B1") && out.contains("bill_id=B4"), out);
        // the root bill and the other organization's bill are left out
        assertFalse(out.contains("bill_id=B2") || out.contains("bill_id=B3"), out);
        // The success result must be printed directly before the close, so the form hands back its
        // result first and closes afterwards.
        assertTrue(out.contains("returned: {isSuccess=true}\nclosed"), out);
        // For the default supplier the single period field is hidden and not mandatory.
        assertTrue(out.contains("control perioddate: {mustInput=false, visible=false}"), out);
        // An empty cache region shows that the lock taken for this period is released once the
        // fetch ends.
        assertTrue(out.contains("er: {}"), out);
    }

    @Test
    void anEmptyPeriodOrADisabledSupplierStopsBeforeAnyCall() {
        String noPeriod = HostRuns.run(RUN, r -> r.getJSONObject("data").remove("perioddate"));
        assertTrue(noPeriod.contains("tip: 期间/账期不能为空。"), noPeriod);
        String disabled = HostRuns.run(RUN, r -> r.getJSONObject("db").getJSONArray("er_biz_info").getJSONObject(0).put("enable", "0"));
        assertTrue(disabled.contains("tip: 服务商已被禁用。"), disabled);
        for (String out : new String[]{noPeriod, disabled}) {
            // Neither a supplier call nor a close may appear, so each guard only shows its tip and
            // leaves the form open.
            assertFalse(out.contains("call ") || out.contains("closed"), out);
        }
    }

    @Test
    void aRangeSupplierWithOnlyTheStartDateIsAskedForThePeriod() {
        String out = HostRuns.run(RUN, r -> r.getJSONObject("data").remove("enddate"));
        assertTrue(out.contains("tip: 请选择账期。"), out);
        assertFalse(out.contains("call ") || out.contains("closed"), out);
    }

    @Test
    void aPeriodAnotherUserIsFetchingIsRefusedAndHisLockKept() {
        // Stores an entry held by another user under the same key this run would take for its
        // period and company.
        String out = HostRuns.run(RUN, r -> r.getJSONObject("appcache").getJSONObject("er").put("DIDI$2026-032026-03$100", "Wang"));
        assertTrue(out.contains("tip: 用户“Wang”正在获取相同账期、相同费用承担公司的月结账单，请稍后再获取。"), out);
        assertFalse(out.contains("call "), out);
        // The foreign entry must survive, so a refused fetch never clears a lock it does not hold.
        assertTrue(out.contains("er: {DIDI$2026-032026-03$100=Wang}"), out);
    }

    @Test
    void aSupplierWithoutAProcessorIsReported() {
        String out = HostRuns.run(RUN, r -> {
            // The setValue event is inserted first, so the server field already holds the other
            // supplier when the remaining events run; the stored supplier record is renamed to
            // match.
            r.getJSONArray("events").add(0, JSON.parseArray("[\"setValue\", \"server\", \"XIECHENG\"]"));
            r.getJSONObject("db").getJSONArray("er_biz_info").getJSONObject(0).put("number", "XIECHENG");
        });
        assertTrue(out.contains("detail=服务商XIECHENG暂不支持获取月结账单。") && out.contains("isSuccess=false"), out);
        // another supplier than DIDI asks for the single period and is not offered DIDI's own product types
        assertTrue(out.contains("control perioddate: {mustInput=true, visible=true}"), out);
        assertTrue(out.contains("8=Meals]}"), out);
        // Even a failed result still ends with the form closing.
        assertTrue(out.contains("closed"), out);
    }

    @Test
    void theCompanyLookupOffersOnlyCompaniesTheUserMayQueryBillsOf() {
        String out = HostRuns.run(RUN, r -> {
            // User 7 is granted only organization 200 for checking bills.
            r.getJSONObject("db").put("perm_userorg", JSON.parseArray("[{\"user\": 7, \"entity\": \"er_checkingbill\", \"org\": 200}]"));
            r.put("events", JSON.parseArray("[[\"f7\", \"settlemain\"]]"));
        });
        // The trailing newline ensures organization 200 is the only entry the lookup offers.
        assertTrue(out.contains("f7 settlemain: #200\n"), out);
    }

    private static int count(String out, String part) {
        // Counts literal, non-overlapping occurrences as the number of pieces minus one. The -1
        // limit keeps trailing empty pieces: "aXbX" split on "X" gives ["a","b",""], a count of 2,
        // where dropping them would give 1.
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
