/*
 * Checks, through the invoice-delete scenario, which air ticket invoices are removed when a trip
 * row or an order detail is deleted. An invoice is removed only when it matches an order of the
 * deleted row by both invoice number and order type. With billkind 1, deleting a single detail
 * drops only its order's invoice. The tests alter billkind, the trip rows or the delete event.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class TripBusinessTravelInvoicePluginTest {

    @Test
    void deletingATripRowRemovesTheAirTicketInvoicesOfItsOrders() {
        String out = HostRuns.run("trip_reim_invoice_delete");
        assertFalse(out.contains("invoiceno=781-0001"), out);
        assertFalse(out.contains("invoiceno=781-0002, ordertype=1"), out);
        // another trip's ticket and the same ticket number of another order type stay
        assertTrue(out.contains("invoiceentry[0] seq=2, invoiceno=781-0009, ordertype=1"), out);
        // The remaining rows keep their seq values 2 and 3 rather than being renumbered.
        assertTrue(out.contains("invoiceentry[1] seq=3, invoiceno=781-0002, ordertype=2"), out);
    }

    @Test
    void kindOneDetailDeletionRemovesOnlyThatOrdersInvoice() {
        String out = HostRuns.run("trip_reim_invoice_delete", r -> {
            r.getJSONObject("data").put("billkind", "1");
            // With the second trip removed, the event deletes detail row 1 of the remaining trip.
            r.getJSONObject("data").getJSONArray("tripentry").remove(1);
            r.put("events", JSONArray.parseArray("[[\"deleteRow\", \"entryentity\", 1]]"));
        });
        assertTrue(out.contains("invoiceno=781-0001"), out);
        assertFalse(out.contains("invoiceno=781-0002, ordertype=1"), out);
        // The first detail and its order stay in place.
        assertTrue(out.contains("tripentry[0].entryentity[0] seq=1, ordernum=P-1001"), out);
    }

    @Test
    void aDetailWithoutAnOrderOrAnotherKindRemovesNoInvoice() {
        String blank = HostRuns.run("trip_reim_invoice_delete", r -> {
            r.getJSONObject("data").put("billkind", "1");
            r.getJSONObject("data").getJSONArray("tripentry").remove(1);
            r.put("events", JSONArray.parseArray("[[\"deleteRow\", \"entryentity\", 2]]"));
        });
        // A printed invoiceentry[3] means all four invoice rows remain, so a detail without an
        // order removes nothing.
        assertTrue(blank.contains("invoiceentry[3]"), blank);
        // With billkind 2, the default trip deletion also leaves all four invoice rows.
        String otherKind = HostRuns.run("trip_reim_invoice_delete", r -> r.getJSONObject("data").put("billkind", "2"));
        assertTrue(otherKind.contains("invoiceentry[3]"), otherKind);
    }
}
