/*
 * Checks that the new-pool action of ai_autocreate_list opens er_tripreim_autocreate in add mode
 * with srcbilltype fixed to er_billingpool, that it opens one form only, and that the list shows
 * record AR02.
 */
package kd.fi.er.formplugin.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripReimAutoCreateListTest {

    @Test
    void newPoolButtonOpensTheSettingLockedToTheBillingPool() {
        String out = HostRuns.run("ai_autocreate_list");
        assertTrue(out.contains("show form: er_tripreim_autocreate ADDNEW {srcbilltype=er_billingpool}"), out);
        // A split limit of -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the exact count of "show form:".
        assertEquals(1, out.split("show form:", -1).length - 1, out);
        assertTrue(out.contains("id=2, number=AR02"), out);
    }
}
