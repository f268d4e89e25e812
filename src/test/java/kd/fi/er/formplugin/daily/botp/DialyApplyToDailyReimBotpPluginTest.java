/*
 * Checks the push from daily apply bills to a personal reimbursement. The dailyapply_to_reim
 * scenario is run as is, or with its loan table edited first. An advance loan downstream of an
 * apply bill should block the push, while personal loans or no loans should not.
 */
package kd.fi.er.formplugin.daily.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class DialyApplyToDailyReimBotpPluginTest {

    @Test
    void applyBillWithAnAdvanceLoanDownstreamBlocksThePush() {
        String out = HostRuns.run("dailyapply_to_reim");
        assertTrue(HostRuns.hasLine(out, "", "company=#10(Shenzhen Co)", "billno=SQ-31"), out);
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "expenseamount=300")
                && HostRuns.hasLine(out, "expenseentryentity[1] ", "expenseamount=20"), out);
        // Both bills 31 and 32 are named in one refusal line, so each one has an advance loan
        // downstream in the default data.
        assertTrue(out.contains("not pushed [31, 32]: 单据下游存在对公预付借款，不能进行个人报销。"), out);
    }

    @Test
    void personalLoansDownstreamDoNotBlock() {
        // Setting isadvance to false on the second loan makes it personal, which removes the
        // block.
        String out = HostRuns.run("dailyapply_to_reim", r -> r.getJSONObject("db").getJSONArray("er_dailyloanbill")
                .getJSONObject(1).put("isadvance", false));
        assertFalse(out.contains("not pushed"), out);
        assertTrue(HostRuns.hasLine(out, "", "billno=SQ-32"), out);
        assertTrue(HostRuns.hasLine(out.substring(out.indexOf("billno=SQ-32")), "expenseentryentity[0] ", "expenseamount=500"), out);
    }

    @Test
    void applyBillWithoutLoansIsPushed() {
        String out = HostRuns.run("dailyapply_to_reim", r -> r.getJSONObject("db").remove("er_dailyloanbill"));
        assertFalse(out.contains("not pushed"), out);
    }
}
