/*
 * Drives the payee-row plugin of a daily bill through the daily_receiveentry scenario. Each test
 * edits the scenario JSON before the run: system parameters, payee records under db.er_payeer, or
 * the event list. It then checks single printed accountentry lines. The tests cover the applier as
 * default payee, the payee limit hint, the account-currency mode switched by
 * er.10.isgetaccountcurrency, and recomputing rows after a delete.
 */
package kd.fi.er.formplugin.daily.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ReceiveEntryPluginTest {

    private static String row(String out, int i) {
        // Returns the first line for row i, or an empty string if there is none. A missing row
        // therefore fails a contains check rather than throwing. The closing bracket in the prefix
        // keeps row 1 from matching row 10.
        return java.util.Arrays.stream(out.split("\n")).filter(l -> l.startsWith("accountentry[" + i + "]"))
                .findFirst().orElse("");
    }

    private static JSONObject payee(JSONObject run, int i) {
        // Returns the i-th stored payee record so a test can change it before the run.
        return run.getJSONObject("db").getJSONArray("er_payeer").getJSONObject(i);
    }

    @Test
    void newBillGetsTheApplierAsPayeeAndRowsFollowTheirPayeeAndRate() {
        String out = HostRuns.run("daily_receiveentry");
        // The payer picker line must list #70 alone.
        assertTrue(out.contains("f7 payer: #70\n"), out);
        assertTrue(row(out, 0).contains("payer=#70(Ann)") && row(out, 0).contains("accountcurrency=#1(CNY)"), out);
        assertTrue(row(out, 1).contains("payeraccount=6225880011223344") && row(out, 1).contains("receiveamount=710"), out);
        assertTrue(row(out, 1).contains("accountcurrency=#1(CNY)"), out);
    }

    @Test
    void payeeLimitIsShownUntilSubmit() {
        // Without events, the bill stays as it was opened, and row 0 shows the single-payment
        // limit of 5000. With the default events, the hint is gone.
        String open = HostRuns.run("daily_receiveentry", r -> r.remove("events"));
        assertTrue(row(open, 0).contains("payeelimitinfo=单笔限额：5000"), open);
        assertFalse(HostRuns.run("daily_receiveentry").contains("payeelimitinfo=单笔"));
    }

    @Test
    void accountCurrencyModeTakesThePayeesCurrencyOrClearsTheRow() {
        String out = HostRuns.run("daily_receiveentry", r -> {
            // Turns the currency mode on and removes the currency from payee record 1. The events
            // then add a row, give it 100 as original and receive amount, and pick payer 80. The
            // checks expect the flag printed and that row left with no 100 amount and no account
            // currency.
            r.put("sysparams", JSONObject.parseObject("{\"er.10.isgetaccountcurrency\": \"1\"}"));
            payee(r, 1).remove("currency");
            r.put("events", JSONArray.parseArray("[[\"addRow\", \"accountentry\"], [\"setValue\", \"orireceiveamount\", 100, 1],"
                    + " [\"setValue\", \"receiveamount\", 100, 1], [\"setValue\", \"payer\", 80, 1]]"));
        });
        assertTrue(out.contains("iscurrency=true"), out);
        assertFalse(row(out, 1).contains("receiveamount=100"), out);
        assertFalse(row(out, 1).contains("accountcurrency"), out);
    }

    @Test
    void aBillWithoutCompanyDoesNotTakeTheCurrencyModeOfTheBillBefore() {
        // Two runs in a row. The first turns the mode on. The second drops the company and the
        // events and must show no iscurrency flag and the CNY default. So the mode must not carry
        // over from the earlier run.
        HostRuns.run("daily_receiveentry", r -> r.put("sysparams", JSONObject.parseObject("{\"er.10.isgetaccountcurrency\": \"1\"}")));
        String out = HostRuns.run("daily_receiveentry", r -> {
            r.getJSONObject("data").remove("company");
            r.remove("events");
        });
        assertFalse(out.contains("iscurrency=true"), out);
        assertTrue(row(out, 0).contains("accountcurrency=#1(CNY)"), out);
    }

    @Test
    void deletingARowRecomputesTheOthersFromTheirRates() {
        // Worked numbers: row 2 gets original 10 and rate 2, and then a typed 99. Deleting row 1
        // moves it to index 1, where it is recomputed as 10 × 2 = 20, and the 99 is dropped.
        String out = HostRuns.run("daily_receiveentry", r -> r.put("events", JSONArray.parseArray(
                "[[\"addRow\", \"accountentry\"], [\"addRow\", \"accountentry\"], [\"setValue\", \"orireceiveamount\", 10, 2],"
                        + " [\"setValue\", \"accexchangerate\", 2, 2], [\"setValue\", \"receiveamount\", 99, 2],"
                        + " [\"deleteRow\", \"accountentry\", 1]]")));
        assertTrue(row(out, 1).contains("receiveamount=20"), out);
    }

    @Test
    void applierWithoutPayeeAccountGetsAnEmptyPayeeInTheBillCurrency() {
        String out = HostRuns.run("daily_receiveentry", r -> {
            // Removing the first payee record leaves the applier without a payee account. Row 0
            // then has no payer but still gets the CNY currency.
            r.getJSONObject("db").getJSONArray("er_payeer").remove(0);
            r.remove("events");
        });
        assertFalse(row(out, 0).contains("payer="), out);
        assertTrue(row(out, 0).contains("accountcurrency=#1(CNY)"), out);
    }
}
