/*
 * Tests the advance-loan behaviour on the daily_loanadvance scenario. A new loan opens its linked
 * trip and daily apply bills read-only, gets a due date from the company's loan term, and gets a
 * default description. It is flagged as an advance depending on its payee rows.
 */
package kd.fi.er.formplugin.daily.web.loan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class LoanBillAdvanceTest {

    private static JSONObject data(JSONObject run) {
        return run.getJSONObject("data");
    }

    @Test
    void newLoanGetsDueDateDescriptionAndAdvanceFlag() {
        String out = HostRuns.run("daily_loanadvance");
        // Both linked apply bills open in VIEW status by primary key: trip bill 9 and daily bill
        // 41.
        assertTrue(out.contains("show form: er_tripreqbill VIEW pk 9"), out);
        assertTrue(out.contains("show form: er_dailyapplybill VIEW pk 41"), out);
        assertTrue(out.contains("repaymentdate=2026-03-31, description=Advance for the site visit"), out);
        assertTrue(out.contains("isadvance=true"), out);
    }

    @Test
    void onlyPayeeOrOtherRowsAreNoAdvance() {
        // Setting row 1's payer type to other, or removing all payee rows, leaves the advance flag
        // off.
        String out = HostRuns.run("daily_loanadvance", r -> data(r).getJSONArray("accountentry").getJSONObject(1).put("payertype", "other"));
        assertFalse(out.contains("isadvance=true"), out);
        String none = HostRuns.run("daily_loanadvance", r -> data(r).remove("accountentry"));
        assertFalse(none.contains("isadvance=true"), none);
    }

    @Test
    void typedDescriptionIsKept() {
        // A description already on the bill is kept instead of being replaced by the default.
        String out = HostRuns.run("daily_loanadvance", r -> data(r).put("description", "Conference"));
        assertTrue(out.contains("description=Conference"), out);
    }

    @Test
    void unknownApplyBillNumberOrZeroOpensNothing() {
        String out = HostRuns.run("daily_loanadvance", r -> {
            // Apply bill number "0" and a number with no stored bill both open nothing.
            JSONArray rows = data(r).getJSONArray("expenseentryentity");
            rows.getJSONObject(0).put("applybillno", "0");
            rows.getJSONObject(1).put("applybillno", "DA-999");
        });
        assertFalse(out.contains("show form:"), out);
    }

    @Test
    void companyWithoutLoanTermLeavesNoDueDate() {
        // Without system parameters there is no loan term, so no repayment date is set.
        String out = HostRuns.run("daily_loanadvance", r -> r.remove("sysparams"));
        assertFalse(out.contains("repaymentdate=2026"), out);
    }
}
