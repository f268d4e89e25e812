/*
 * Tests how the mobile bill page moves to the bill list. After submit, the mobile list page is
 * closed and bos_moblist opens with need_refresh=Y. With no parent page, only the list opens. A
 * viewed bill opens no list. A separate scenario checks that closing refreshes the parent list.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class GoToListMobBillEditTest {

    @Test
    void submitClosesTheListPageAndOpensTheBillList() {
        String out = HostRuns.run("publicbiz_gotolist");
        // The close and the list opening follow right after the submit, in that order.
        assertTrue(out.contains("operation submit done\npage er_prepaybill_moblist-page: closed\n"
                + "show form: bos_moblist ADDNEW {need_refresh=Y} of er_prepaybill_mob\n"), out);
    }

    @Test
    void withoutParentPageOnlyTheListOpens() {
        // Without a parent entry no page line is printed at all.
        String out = HostRuns.run("publicbiz_gotolist", r -> r.remove("parent"));
        assertFalse(out.contains("page "), out);
        assertTrue(out.contains("show form: bos_moblist"), out);
    }

    @Test
    void closingRefreshesTheParentList() {
        String out = HostRuns.run("publicbiz_gotolist_refresh");
        assertTrue(out.contains("page moblist-77: update view\nclosed\n"), out);
    }

    @Test
    void viewedBillOpensNoList() {
        // In VIEW status the parent page still closes, but no form is shown.
        String out = HostRuns.run("publicbiz_gotolist", r -> r.put("status", "VIEW"));
        assertTrue(out.contains("page er_prepaybill_moblist-page: closed"), out);
        assertFalse(out.contains("show form"), out);
    }
}
