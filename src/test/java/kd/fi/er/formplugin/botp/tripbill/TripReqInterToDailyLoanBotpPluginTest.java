/*
 * Runs the tripreq_to_loan push and checks how the loan bill's entry currencies are filled: a
 * blank entry currency takes the header currency, while an entry holding its own currency keeps
 * it.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripReqInterToDailyLoanBotpPluginTest {

    @Test
    void emptyEntryCurrenciesTakeTheHeaderCurrency() {
        String out = HostRuns.run("tripreq_to_loan");
        assertTrue(out.contains("expenseentryentity[0] entrycurrency=#2(USD), expenseamount=100\n"
                + "expenseentryentity[1] entrycurrency=#1(CNY), expenseamount=50"), out);
        assertTrue(out.contains("currency=#2(USD)\nexpenseentryentity[0] entrycurrency=#2(USD), expenseamount=80"), out);
    }

    @Test
    void billWithoutHeaderCurrencyIsLeftAlone() {
        // Removes the header currency of the second request, so its loan bill prints neither a
        // header currency nor an entry currency.
        String out = HostRuns.run("tripreq_to_loan", r -> r.getJSONObject("db").getJSONArray("er_tripreqbill")
                .getJSONObject(1).remove("currency"));
        assertTrue(out.contains("== data er_dailyloanbill\n\nexpenseentryentity[0] expenseamount=80"), out);
    }
}
