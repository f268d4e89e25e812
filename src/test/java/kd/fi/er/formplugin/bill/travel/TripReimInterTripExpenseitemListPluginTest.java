/*
 * Tests the mobile expense item list. Tapping an item returns its id and closes the page. Only
 * items allowed by the opener's filter are listed, and icons are shown as absolute addresses.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripReimInterTripExpenseitemListPluginTest {

    @Test
    void tappedItemGoesBackAndOnlyTheOpenersItemsShow() {
        String out = HostRuns.run("bill_tripexpenseitem");
        assertTrue(out.contains("returned: {selectedId=12}\nclosed"));
        // Items 14 and 21 fall outside the opener's filter and must not be listed.
        assertFalse(out.contains("id=14,"));
        assertFalse(out.contains("id=21,"));
    }

    @Test
    void relativeIconsAreResolvedAgainstTheContextPathOnly() {
        String out = HostRuns.run("bill_tripexpenseitem");
        // A relative icon gets the context path put in front of it, an absolute address is left as
        // it is, and a missing icon stays empty.
        assertTrue(out.contains("shown {name=Air ticket, expenseitemiconmob=https://er.example.test/ierp/icons/air.png}"));
        assertTrue(out.contains("shown {name=Hotel, expenseitemiconmob=https://cdn.example.test/hotel.png}"));
        assertTrue(out.contains("shown {name=Taxi, expenseitemiconmob=}"));
    }

    @Test
    void withoutAFilterEveryItemShows() {
        // In the scenario without a filter, the tapped item is 13.
        String out = HostRuns.run("bill_tripexpenseitem_nofilter");
        assertTrue(out.contains("returned: {selectedId=13}"));
        assertTrue(out.contains("shown {name=Air ticket, expenseitemiconmob=https://er.example.test/ierp/icons/air.png}"));
        assertTrue(out.contains("shown {name=Taxi, expenseitemiconmob=}"));
    }
}
