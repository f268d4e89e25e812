/*
 * Drives currency handling of bills created by push or copy in "web_dailycurrency" and
 * "web_tripcurrency". Each foreign exchange rate of such a bill is set to another value and then
 * back, which the transcript records as a pair of changed lines. Pushed daily bills with
 * withholding rows also get their expense amount bounced through -1 and the withholding panel
 * expanded. An opened bill, a trip bill of kind 1 and a home-currency bill are left alone, and the
 * dataChanged line shows whether the form ends marked as modified.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ErBotpCurrencyHandlerTest {

    @Test
    void pushedDailyBillReappliesForeignRatesAndAmounts() {
        String out = HostRuns.run("web_dailycurrency");
        // Row 0 goes from 7.1 to half that and back, while row 1 goes from 0.128 to double that
        // and back.
        assertTrue(out.contains("changed exchangerate[0]: 7.1 -> 3.55\nchanged exchangerate[0]: 3.55 -> 7.1"), out);
        assertTrue(out.contains("changed exchangerate[1]: 0.128 -> 0.256\nchanged exchangerate[1]: 0.256 -> 0.128"), out);
        // the row from an expense record bill is touched a second time (rate + 1)
        assertTrue(out.contains("changed exchangerate[1]: 0.128 -> 1.128"), out);
        // Row 2 never has its rate touched, only its expense amount is bounced.
        assertFalse(out.contains("changed exchangerate[2]"), out);
        assertTrue(out.contains("changed expenseamount[2]: 20 -> -1\nchanged expenseamount[2]: -1 -> 20"), out);
        assertTrue(out.contains("control whadvconap: {collapse=false}"), out);
        // After the reapplication the form is not marked changed, unlike the merely opened bill,
        // which reports dataChanged=true.
        assertTrue(out.contains("dataChanged=false"), out);
    }

    @Test
    void dailyBillWithoutWithholdingRowsKeepsAmounts() {
        // Without withholding rows, only the rates are reapplied and the withholding panel is not
        // touched.
        String out = HostRuns.run("web_dailycurrency", r -> r.getJSONObject("data").remove("withholdingentry"));
        assertTrue(out.contains("changed exchangerate[0]: 3.55 -> 7.1"), out);
        assertFalse(out.contains("changed expenseamount"), out);
        assertFalse(out.contains("whadvconap"), out);
    }

    @Test
    void copiedDailyBillReappliesRatesOnlyAndUntouchedBillIsLeft() {
        String copied = HostRuns.run("web_dailycurrency", r -> {
            r.remove("pushed");
            // A copy is recognized by the iscopy param instead of the pushed flag, and it
            // reapplies rates but not amounts.
            r.put("params", new JSONObject().fluentPut("iscopy", true));
        });
        assertTrue(copied.contains("changed exchangerate[0]: 3.55 -> 7.1"), copied);
        assertFalse(copied.contains("changed expenseamount"), copied);
        // With neither flag set, no value changes.
        String opened = HostRuns.run("web_dailycurrency", r -> r.remove("pushed"));
        assertFalse(opened.contains("changed "), opened);
        assertTrue(opened.contains("dataChanged=true"), opened);
    }

    @Test
    void pushedTripBillReappliesTripRatesDownToDetailRows() {
        String out = HostRuns.run("web_tripcurrency");
        // Trip row 0 goes from 7.1 to 0 and back, and its detail rows take 7.1. Row 1's details
        // keep rate 1, and row 2's details carry 7.8.
        assertTrue(out.contains("changed tripexchangerate[0]: 7.1 -> 0\nchanged tripexchangerate[0]: 0 -> 7.1"), out);
        assertFalse(out.contains("tripexchangerate[1]"), out);
        assertTrue(out.contains("tripentry[0].entryentity[1] seq=2, exchangerate=7.1"), out);
        assertTrue(out.contains("tripentry[1].entryentity[0] seq=1, exchangerate=1\n"), out);
        assertTrue(out.contains("tripentry[2].entryentity[0] seq=1, exchangerate=7.8"), out);
        assertTrue(out.contains("dataChanged=false"), out);
    }

    @Test
    void tripRowWithoutCurrencyIsSkipped() {
        String out = HostRuns.run("web_tripcurrency",
                r -> r.getJSONObject("data").getJSONArray("tripentry").getJSONObject(0).remove("tripcurrency"));
        // With row 0's currency removed, its details stay at rate 1, while row 2 still goes from 0
        // to 7.8.
        assertFalse(out.contains("tripexchangerate[0]"), out);
        assertTrue(out.contains("tripentry[0].entryentity[0] seq=1, exchangerate=1\n"), out);
        assertTrue(out.contains("changed tripexchangerate[2]: 0 -> 7.8"), out);
    }

    @Test
    void tripBillOfKindOneOrInHomeCurrencyIsNotReapplied() {
        // Kind 1 changes nothing and leaves the form marked changed, while a home-currency bill
        // changes nothing and stays unmarked.
        String kindOne = HostRuns.run("web_tripcurrency", r -> r.getJSONObject("data").put("billkind", "1"));
        assertFalse(kindOne.contains("changed "), kindOne);
        assertTrue(kindOne.contains("dataChanged=true"), kindOne);
        String home = HostRuns.run("web_tripcurrency", r -> r.getJSONObject("data").put("iscurrency", false));
        assertFalse(home.contains("changed "), home);
        assertTrue(home.contains("dataChanged=false"), home);
    }
}
