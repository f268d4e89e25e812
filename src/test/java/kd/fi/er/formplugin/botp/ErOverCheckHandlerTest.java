/*
 * Runs the overcheck_dailyapply scenario and checks which expense rows of the printed daily apply
 * bills are flagged isovercheck. Only a row whose item needs an invoice (Taxi) is flagged. Rows
 * with an item that needs none (Allowance) or with no item keep their amounts and are not flagged.
 */
package kd.fi.er.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ErOverCheckHandlerTest {

    @Test
    void rowsOfItemsNeedingInvoicesAreCheckedAgainstTheStandard() {
        String out = HostRuns.run("overcheck_dailyapply");
        // hasLine takes the row prefix followed by the field texts expected on that row, so the
        // fields need not be adjacent or in order.
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "expenseitem=#1(Taxi)", "isovercheck=true",
                "expenseamount=300"), out);
        // an item that needs no invoice is not checked against the standard, nor is a row without item
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "expenseitem=#2(Allowance)", "expenseamount=20"), out);
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[2] ", "expenseamount=5"), out);
        assertFalse(HostRuns.hasLine(out, "expenseentryentity[1] ", "isovercheck=true")
                || HostRuns.hasLine(out, "expenseentryentity[2] ", "isovercheck=true"), out);
        // The rest of the output from billno SQ-32 on is the second bill, whose only row is an
        // Allowance row of 500 without a flag.
        String second = out.substring(out.indexOf("billno=SQ-32"));
        assertTrue(HostRuns.hasLine(second, "expenseentryentity[0] ", "expenseitem=#2(Allowance)", "expenseamount=500"), second);
        assertFalse(HostRuns.hasLine(second, "expenseentryentity[0] ", "isovercheck=true"), second);
    }
}
