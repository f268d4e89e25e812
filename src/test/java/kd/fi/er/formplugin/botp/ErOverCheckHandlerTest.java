package kd.fi.er.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ErOverCheckHandlerTest {

    @Test
    void rowsOfItemsNeedingInvoicesAreCheckedAgainstTheStandard() {
        String out = HostRuns.run("overcheck_dailyapply");
        assertTrue(out.contains("expenseentryentity[0] expenseitem=#1(Taxi), isovercheck=true, expenseamount=300\n"
                + "expenseentryentity[1] expenseitem=#2(Allowance), expenseamount=20\n"
                + "expenseentryentity[2] expenseamount=5\n"), out);
        assertTrue(out.contains("billno=SQ-32\nexpenseentryentity[0] expenseitem=#2(Allowance), expenseamount=500\n"), out);
    }
}
