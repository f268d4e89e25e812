/*
 * Runs the overdue daily-loan list scenario and checks which loan bills it lists and which tabbed
 * form it opens for a chosen row. Each test calls HostRuns.run with the scenario name, sometimes
 * editing the scenario JSON first, and then inspects the printed text.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ErOverdueDailyLoanListTest {

    /** The list's rows as Host printed them under "== list". */
    private static String listed(String out) {
        // Keeps only the text from the list header up to the store section. Both markers must be
        // printed: if either is absent, indexOf returns -1 and substring throws.
        return out.substring(out.indexOf("== list er_dailyloanbill"), out.indexOf("== store"));
    }

    @Test
    void listsTheUsersLoansAndOpensThemInTheTabbedForm() {
        String out = HostRuns.run("daily_overdueloan_list");
        // Each expected row has #8 as creator, as applier, or as both. The rows must appear in id
        // order, and no other row may appear.
        assertEquals("== list er_dailyloanbill\n"
                + "id=1, creator=#8(Bob), applier=#7(Ann), billno=LN-001\n"
                + "id=2, creator=#7(Ann), applier=#8(Bob), billno=LN-002\n"
                + "id=3, creator=#8(Bob), applier=#8(Bob), billno=LN-003\n", listed(out));
        // Bill 2 opens in the inherited tab form with status 4 and the toolbar hidden. Bill 3
        // opens in the plain tab form with a page id made from form id and bill id. Both map texts
        // must match exactly, key order included.
        assertTrue(out.contains("show form: er_dlbill_tabap_inh ADDNEW {Status=4, FormId=er_dailyloanbill_mob, billId=2, hiddenmtoolbarap=true}"), out);
        assertTrue(out.contains("show form: er_dlbill_tabap ADDNEW {Status=1, PageId=er_dailyloanbill-3, FormId=er_dailyloanbill_mob, billId=3}"), out);
    }

    @Test
    void otherUserSeesOnlyTheirOwn() {
        // Id 9 is neither creator nor applier of any row, so only the header line is left.
        String out = HostRuns.run("daily_overdueloan_list", r -> r.getJSONObject("user").put("id", 9));
        assertEquals("== list er_dailyloanbill\n", listed(out));
    }

    @Test
    void infoButtonWithNothingSelectedOpensBillZero() {
        // With no selection, the info button still opens the form and passes bill id 0.
        String out = HostRuns.run("daily_overdueloan_list", r -> r.remove("selected"));
        assertTrue(out.contains("billId=0, hiddenmtoolbarap=true"), out);
    }
}
