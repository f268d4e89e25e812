/*
 * Tests the push from source rows to a reimbursement bill, runs withholding_to_reim. Only approved
 * withholding bills that are not written off and still have balance, and that are linked to the
 * source rows through botp_link, are copied. Each is copied as a withholdingentry row with a link
 * sub-row. Assertions use hasLine, which takes a line prefix plus fields expected on that line.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class WithholdingToReimBotpPluginTest {

    @Test
    void approvedOpenWithholdingsOfTheSourceRowsAreAddedInFull() {
        String out = HostRuns.run("withholding_to_reim");
        // Checks the first target bill's row 0 field by field, down to source bill 81 and entry
        // 811.
        assertTrue(HostRuns.hasLine(out, "withholdingentry[0] ", "seq=1", "withholdingbillno=YT-81", "whpayername=Li",
                "whdescription=Q3 rent", "whsrcbilltype=er_withholdingbill", "whbillpayertype=bd_supplier", "whbalanceamount=100",
                "whentrycostcompanyid=#10(Shenzhen Co)", "whquotetype=0", "whexchangerate=1", "whbillpayerid=#5(Acme)",
                "withholdingtype=#3(Rent)", "whbursedamount=100", "whsrcentryid=811", "whsrcbillid=81"), out);
        // The link sub-row of that row points back to source bill 81 and entry 811.
        assertTrue(HostRuns.hasLine(out, "withholdingentry[0].withholdingentry_lk[0] ", "seq=1", "withholdingentry_lk_sbillid=81",
                "withholdingentry_lk_sid=811"), out);
        // Starts the text at the second target bill, YF-72, so the next check sees that bill's
        // rows first.
        String second = out.substring(out.indexOf("billno=YF-72"));
        // YT-82 is not approved
        assertTrue(HostRuns.hasLine(second, "withholdingentry[0] ", "seq=1", "withholdingbillno=YT-83"), second);
        // Besides YT-82 being absent, no bill gets a second withholding row.
        assertFalse(out.contains("YT-82") || out.contains("withholdingentry[1]"), out);
    }

    @Test
    void writtenOffWithholdingsAreLeftOut() {
        // Marking the first withholding bill as written off drops YT-81 but keeps YT-83.
        String out = HostRuns.run("withholding_to_reim", r -> r.getJSONObject("db").getJSONArray("er_withholdingbill")
                .getJSONObject(0).put("iswriteoff", true));
        assertFalse(out.contains("YT-81"), out);
        assertTrue(out.contains("YT-83"), out);
    }

    @Test
    void withholdingRowsAlreadyUsedUpAreLeftOut() {
        // A zero balance on the third withholding bill's first expense row drops YT-83.
        String out = HostRuns.run("withholding_to_reim", r -> r.getJSONObject("db").getJSONArray("er_withholdingbill")
                .getJSONObject(2).getJSONArray("expenseentryentity").getJSONObject(0).put("expebalanceamount", 0));
        assertFalse(out.contains("YT-83"), out);
    }

    @Test
    void sourceRowsNeverPushedToWithholdingGetNone() {
        // Without botp_link no withholding row is added, yet the write-off row for YF-72 with
        // amount 90 still appears.
        String out = HostRuns.run("withholding_to_reim", r -> r.getJSONObject("db").remove("botp_link"));
        assertFalse(out.contains("withholdingentry["), out);
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[0] ", "loanbillno=YF-72", "loanamount=90"), out);
    }
}
