/*
 * Checks the list that picks trip requests for another bill, in the web_tripreqselect runs. The
 * tests cover which requests the list shows for the parent bill's applier and how it stops
 * requests that have unreimbursed orders.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class TripReqInterSelectBillListTest {

    private static final String WARNING = "tip: 出差申请单TR-22存在未报销的商旅订单：PL-01。";

    @Test
    void picksOnlyTheParentsAuditedRequestsAndBlocksRequestsWithOpenOrders() {
        String out = HostRuns.run("web_tripreqselect");
        // The text is cut at the printed list, so the checks see listed rows and not event
        // records.
        String list = out.substring(out.indexOf("== list er_tripreqbill_inter"));
        assertTrue(list.contains("billno=TR-21") && list.contains("billno=TR-22"), out);
        assertFalse(list.contains("TR-23") || list.contains("TR-24") || list.contains("TR-25"), out);
        assertTrue(out.contains("row click 21\n"), out);
        // The click on 21 passes plainly. The tip for 22 is printed right before the host records
        // the cancelled double click and once more after it.
        assertTrue(out.contains(WARNING + "\nrow double click 22 cancelled\n" + WARNING), out);
    }

    @Test
    void parentWithoutApplierListsEveryRequest() {
        String out = HostRuns.run("web_tripreqselect", r -> {
            // With no applier on the parent bill, the list is not limited to one applier's
            // requests.
            r.getJSONObject("parent").getJSONObject("data").remove("applier");
            r.put("events", new JSONArray());
        });
        String list = out.substring(out.indexOf("== list er_tripreqbill_inter"));
        assertTrue(list.contains("TR-23") && list.contains("TR-24") && list.contains("TR-25"), out);
        String orphan = HostRuns.run("web_tripreqselect", r -> {
            // With no parent page at all, TR-24 is still listed.
            r.remove("parent");
            r.put("events", new JSONArray());
        });
        assertTrue(orphan.substring(orphan.indexOf("== list er_tripreqbill_inter")).contains("TR-24"), orphan);
    }

    @Test
    void hyperlinkOpensOnlyRequestsWithoutOpenOrders() {
        String out = HostRuns.run("web_tripreqselect", r -> r.put("events", JSONArray.parseArray(
                "[[\"selectList\", \"billlistap\", [21]], [\"listHyperLink\", \"billno\", 21],"
                        + " [\"selectList\", \"billlistap\", [22]], [\"listHyperLink\", \"billno\", 22]]")));
        // The host prints "open row" only when no plugin cancels the hyperlink, so request 22
        // shows the tip and does not open.
        assertTrue(out.contains("open row 21"), out);
        assertTrue(out.contains(WARNING), out);
        assertFalse(out.contains("open row 22"), out);
    }
}
