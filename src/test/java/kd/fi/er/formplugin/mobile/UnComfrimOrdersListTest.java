/*
 * Runs the mobile_unconfirmorders scenarios through HostRuns and checks the tabbed list of trip
 * requests with unconfirmed orders. It covers each row's amount and per-kind order counts, and the
 * form a row opens. It also checks the flexinfo placeholder that replaces the list when a tab has
 * no orders. Whether an order counts as overdue depends on the orderovertimedays system parameter.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class UnComfrimOrdersListTest {

    /**
     * Takes the first log line starting with unconfrimentity[0], or an empty string if there is
     * none. It requires that line to show SQ-41 with amount 1000, two plane orders and one hotel
     * order, and the whole log to contain no second row.
     */
    private static boolean hasSq41(String out) {
        String row = java.util.Arrays.stream(out.split("\n")).filter(l -> l.startsWith("unconfrimentity[0]")).findFirst().orElse("");
        return row.contains("amount=1000,") && row.contains("plane_count=2") && row.contains("hotel_count=1")
                && row.contains("billno=SQ-41") && !out.contains("unconfrimentity[1]");
    }

    @Test
    void tabsListRequestsWithTheirOrdersAndRowsOpenTheOrders() {
        String out = HostRuns.run("mobile_unconfirmorders");
        assertTrue(out.contains("show form: er_unconfirmbillinfo ADDNEW {applierId=1, description=Client visit, currencyId=01, "
                + "billNo=SQ-41, isReimburse=false}"), out);
        assertTrue(out.contains("unconfrimentity[0] seq=1, amount=150, applier=#1(Ann), reqtripid=42, bizdate=2026-04-10, "
                + "isreimburse=true, train_count=1, description=Trade fair, billno=SQ-42\n"), out);
        assertFalse(out.contains("unconfrimentity[1]"), out);
    }

    @Test
    void toDoTabCountsUnreimbursedPricedOrders() {
        String out = HostRuns.run("mobile_unconfirmorders",
                r -> r.put("events", JSON.parseArray("[[\"tabSelect\", \"TabAp\", \"todotab\"]]")));
        assertTrue(hasSq41(out), out);
    }

    @Test
    void withoutParametersTheOverdueOrdersLoadAtOnce() {
        String out = HostRuns.run("mobile_unconfirmorders", r -> {
            r.remove("params");
            r.remove("events");
        });
        assertTrue(hasSq41(out), out);
    }

    @Test
    void recentOrdersAreNotOverdue() {
        String out = HostRuns.run("mobile_unconfirmorders", r -> {
            r.remove("params");
            r.remove("events");
            // A threshold of 100000 days keeps every order recent, so the list is hidden and the
            // placeholder shown.
            r.put("sysparams", JSON.parseObject("{\"orderovertimedays\": \"100000\"}"));
        });
        assertTrue(out.contains("control flexinfo: {visible=true}\ncontrol unconfrimentity: {visible=false}"), out);
    }

    @Test
    void tabWithoutOrdersShowsThePlaceholder() {
        String out = HostRuns.run("mobile_unconfirmorders", r -> {
            r.getJSONObject("db").remove("er_allorderbill");
            r.put("events", JSON.parseArray("[[\"tabSelect\", \"TabAp\", \"todotab\"]]"));
        });
        assertTrue(out.contains("control flexinfo: {visible=true}\ncontrol unconfrimentity: {visible=false}"), out);
    }
}
