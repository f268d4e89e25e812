/*
 * Checks the payee cards on a mobile loan bill in the daily_receiveentry_cards scenario. Tapping a
 * card opens the payee page for its index, and the add button opens it with index -1. Repeated
 * taps stay ignored until the page is closed. Deleting a card, paying by head and the payee limit
 * text are also checked.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ReceiveEntryMobTest {

    /**
     * The loan under test is the first row of er_dailyloanbill in the scenario's db.
     */
    private static JSONObject bill(JSONObject run) {
        return run.getJSONObject("db").getJSONArray("er_dailyloanbill").getJSONObject(0);
    }

    /**
     * Counts output lines containing the text, so a form opened twice would count 2.
     */
    private static long count(String out, String text) {
        return java.util.Arrays.stream(out.split("\n")).filter(l -> l.contains(text)).count();
    }

    @Test
    void payeeCardsOpenOnceDeleteAndTotal() {
        String out = HostRuns.run("daily_receiveentry_cards");
        // The scenario taps card 0 more than once, but the page may open only once while it is
        // still open.
        assertEquals(1, count(out, "show form: er_receiveentry_mb ADDNEW {index=0}"), out);
        assertTrue(out.contains("show form: er_receiveentry_mb ADDNEW {index=-1}"), out);
        assertTrue(out.contains("control label_account_amount: {text=¥600.00}"), out);
        assertTrue(out.contains("control lab_delete: {visible=true}"), out);
        // Card id 63 is deleted, so it must not remain as the second payee row.
        assertFalse(out.contains("accountentry[1] id=63"), out);
    }

    @Test
    void closingThePayeePageLetsTheNextTapOpenIt() {
        String out = HostRuns.run("daily_receiveentry_cards", r -> r.put("events", JSONArray.parseArray(
                "[[\"rowClick\", \"accountentry\", 0], [\"closed\", \"er_receiveentry_mb\", null], [\"rowClick\", \"accountentry\", 1]]")));
        assertTrue(out.contains("{index=0}\nshow form: er_receiveentry_mb ADDNEW {index=1}"), out);
    }

    @Test
    void billPaidByHeadTakesOnePayeeOnly() {
        String out = HostRuns.run("daily_receiveentry_cards", r -> {
            // With ispaybyhead set, adding a second payee gives a tip and opens no form.
            bill(r).put("ispaybyhead", true);
            r.put("events", JSONArray.parseArray("[[\"click\", \"btn_account_add\"]]"));
        });
        assertTrue(out.contains("tip: ispaybyhead单据只允许录入一条收款信息。"), out);
        assertFalse(out.contains("show form"), out);
    }

    @Test
    void loanWithoutExpenseRowsHidesThePayeeArea() {
        String out = HostRuns.run("daily_receiveentry_cards", r -> {
            bill(r).remove("expenseentryentity");
            r.remove("events");
        });
        assertTrue(out.contains("control btn_account_add: {visible=false}"), out);
        assertTrue(out.contains("control accountflexhead: {visible=false}"), out);
    }

    @Test
    void payeeLimitShowsOnOpeningAndIsClearedOnSubmit() {
        // Submitting clears the single-payment limit text from the payee rows.
        String out = HostRuns.run("daily_receiveentry_cards", r -> r.put("events", JSONArray.parseArray("[[\"operate\", \"submit\"]]")));
        assertFalse(out.contains("payeelimitinfo=单笔"), out);
        // Opening alone shows the limit of 2000.
        String open = HostRuns.run("daily_receiveentry_cards", r -> r.remove("events"));
        assertTrue(open.contains("payeelimitinfo=单笔限额：2000"), open);
    }
}
