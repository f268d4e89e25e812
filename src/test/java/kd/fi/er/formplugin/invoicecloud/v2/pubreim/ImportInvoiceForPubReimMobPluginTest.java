/*
 * Checks the mobile public-reimbursement import, which adds expense rows for imported invoices and
 * then writes prepayment rows off against them, lowering payamount. Tests vary the contract rows
 * and the write-off type. They assert each writeoffmoney row's original and local write-off, the
 * resulting payamount, and the contract write-off field's visibility.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ImportInvoiceForPubReimMobPluginTest {

    /**
     * Base scenario name; the suffix _nocontract selects a bill with no contract row.
     */
    private static final String RUN = "invoicecloud_v2_pubreimmob";

    @Test
    void importedInvoicesAreWrittenOffAgainstTheContractRow() {
        String out = HostRuns.run(RUN);
        assertTrue(out.contains("show form: er_invoicecloudpage_m"));
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[0] ", "expenseamount=100", "entrycontractno=CT-1"));
        assertTrue(HostRuns.hasLine(out, "expenseentryentity[1] ", "expenseamount=200", "entrycontractno=CT-1"));
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[0] ", "accloanamount=50", "curraccloanamount=50"));
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[1] ", "accloanamount=40", "curraccloanamount=40"));
        // Expense rows total 100 + 200 = 300, and the write-offs take 50 + 40 = 90, leaving 300 −
        // 90 = 210 to pay.
        assertTrue(out.contains("payamount=210"));
        assertTrue(out.contains("control contractwriteoff: {visible=true}"));
    }

    @Test
    void billWithoutContractRowWritesOffTheWholeBalance() {
        String out = HostRuns.run(RUN + "_nocontract");
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[0] ", "accloanamount=50"));
        // The write-offs take 50 and 80, so 130 is written off without a contract row to cap it.
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[1] ", "accloanamount=80"));
        assertTrue(out.contains("payamount=170"));
        assertFalse(out.contains("entrycontractno="));
    }

    @Test
    void otherWriteOffTypeWritesOffUpToTheExpenseAmountInLocalCurrencyByRow() {
        String out = HostRuns.run(RUN, run -> {
            JSONObject data = run.getJSONObject("data");
            // Switches write-off type to 2 and sets payamount to 999. It gives row 0 a local
            // balance of 500 against 250 original and row 1 a local balance of 160, then adds a
            // daily-loan row of 20.
            data.put("writeofftype", "2");
            data.put("payamount", 999);
            JSONArray rows = data.getJSONArray("writeoffmoney");
            rows.getJSONObject(0).fluentPut("loanamount", 250).fluentPut("currloanamount", 500);
            rows.getJSONObject(1).fluentPut("currloanamount", 160);
            rows.add(JSONObject.parseObject("{\"srcbilltype\": \"er_dailyloanbill\", \"loanamount\": 20, \"accloanamount\": 20, \"currloanamount\": 20, \"curraccloanamount\": 20}"));
        });
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[0] ", "accloanamount=250", "curraccloanamount=500"));
        // Row 1 ends at 50 original and 100 local, below its 160 local balance.
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[1] ", "accloanamount=50", "curraccloanamount=100"));
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[2] ", "srcbilltype=er_dailyloanbill", "accloanamount=20"));
        // In this type payamount is not written at all, and the contract write-off field hides.
        assertFalse(out.contains("payamount="));
        assertTrue(out.contains("control contractwriteoff: {visible=false}"));
    }

    @Test
    void eachContractRowWritesOffOnlyItsOwnPrepaymentsAndRowsNameNoContract() {
        String out = HostRuns.run(RUN, run -> {
            JSONObject data = run.getJSONObject("data");
            // Adds a second contract CT-2 with a write-off of 30 and ties prepayment row 1 to it.
            data.getJSONArray("contractentry").add(JSONObject.parseObject(
                    "{\"contractcode\": \"CT-2\", \"contractsid\": 51, \"contractwriteoff\": 30}"));
            data.getJSONArray("writeoffmoney").getJSONObject(1).put("loancontractno", "CT-2");
        });
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[0] ", "loancontractno=CT-1", "accloanamount=50"));
        // Row 1 is held to CT-2's 30, so 50 + 30 = 80 is written off and 300 − 80 = 220 is paid.
        assertTrue(HostRuns.hasLine(out, "writeoffmoney[1] ", "loancontractno=CT-2", "accloanamount=30", "curraccloanamount=30"));
        assertTrue(out.contains("payamount=220"));
        // With these two contracts no expense row is given a contract number.
        assertFalse(out.contains("entrycontractno="));
    }
}
