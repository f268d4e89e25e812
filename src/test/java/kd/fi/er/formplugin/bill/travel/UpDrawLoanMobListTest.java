/*
 * Tests the mobile page listing the applier's loans for picking. Confirm returns the ticked loan
 * ids under er_dailyloanbill and closes the page. The system parameter er.100.loandrawrange
 * decides whether loans match by cost company or by organization. listed cuts the output between
 * 'list billlistap:' and '== data'.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class UpDrawLoanMobListTest {

    private static String listed(String out) {
        return out.substring(out.indexOf("list billlistap:"), out.indexOf("== data"));
    }

    @Test
    void confirmReturnsTheTickedLoansOfTheApplier() {
        String out = HostRuns.run("bill_updrawloan");
        assertTrue(out.contains("show form: er_dailyloanbill_mob VIEW pk 3"));
        // Ids 2 and 3 come back under the loan bill's key, followed directly by the close.
        assertTrue(out.contains("returned: {er_dailyloanbill=[2, 3]}\nclosed"));
        String list = listed(out);
        assertTrue(list.contains("billno=JK-002") && list.contains("billno=JK-003"));
        // Every other loan in the scenario must be missing from the list.
        for (String other : new String[]{"JK-001", "JK-004", "JK-005", "JK-006", "JK-007", "JK-008"}) {
            assertFalse(list.contains(other), other);
        }
    }

    @Test
    void withoutAParentNothingIsFilteredAndNothingReturned() {
        // Without a parent page nothing is filtered, so JK-004 shows, and closing returns nothing.
        String out = HostRuns.run("bill_updrawloan_noparent");
        assertFalse(out.contains("returned"));
        assertFalse(out.contains("show form"));
        assertTrue(out.contains("closed"));
        assertTrue(listed(out).contains("JK-004"));
    }

    @Test
    void costCompanyRangeMatchesTheCostCompany() {
        String out = HostRuns.run("bill_updrawloan", r -> {
            // Range 1 compares cost companies. With the parent and loan JK-007 (index 6) both at
            // 200, JK-007 shows and JK-002 does not.
            r.getJSONObject("sysparams").put("er.100.loandrawrange", "1");
            r.getJSONObject("parent").getJSONObject("data").put("costcompany", 200);
            r.getJSONObject("db").getJSONArray("er_dailyloanbill").getJSONObject(6).put("costcompany", 200);
        });
        String list = listed(out);
        assertTrue(list.contains("JK-007"));
        assertFalse(list.contains("JK-002"));
    }

    @Test
    void anyOtherRangeMatchesTheOrganizationWhoeverApplied() {
        String out = HostRuns.run("bill_updrawloan", r -> {
            // Range 2 compares organizations whoever applied. Moving JK-003 to org 110 keeps it
            // listed, while JK-002 drops out.
            r.getJSONObject("sysparams").put("er.100.loandrawrange", "2");
            r.getJSONObject("db").getJSONArray("er_dailyloanbill").getJSONObject(2).put("org", 110);
        });
        String list = listed(out);
        assertTrue(list.contains("JK-003"));
        assertFalse(list.contains("JK-002"));
    }
}
