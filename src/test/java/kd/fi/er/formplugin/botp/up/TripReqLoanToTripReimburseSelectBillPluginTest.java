/*
 * Runs tripreq_select_to_reim and its currency variant, which push trip requests to reimbursements
 * and fill the one kept trip row with the request's open orders. The checks cover the header
 * amount, detail rows, invoice rows and currencies, and, for grid reimbursements, cities and trip
 * areas on the printed bills.
 */
package kd.fi.er.formplugin.botp.up;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripReqLoanToTripReimburseSelectBillPluginTest {

    @Test
    void openOrdersOfTheRequestFillTheOneTripRow() {
        String out = HostRuns.run("tripreq_select_to_reim");
        // An expenseamount of 1070 is the two open orders added together: 650 for P-1 plus 420 for
        // H-3.
        assertTrue(HostRuns.hasLine(out, "", "billno=CC-51", "expenseamount=1070", "iscurrency=true", "istravelers=true"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "tripamount=800", "tripentrysourceid=511"), out);
        // A daycount of 4 counts 2026-11-02 to 2026-11-05 inclusive, and the plane order takes
        // these as its trip2 dates.
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "seq=1", "daycount=4", "entrycurrency=#1(CNY)",
                "trip2enddate=2026-11-05", "ordernum=P-1", "orientryamount=650", "orderformid=er_planebill",
                "trip2startdate=2026-11-02"), out);
        // a hotel order keeps its own dates
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[1] ", "seq=2", "daycount=4", "entrycurrency=#2(USD)",
                "ordernum=H-3", "orientryamount=420", "orderformid=er_hotelbill"), out);
        // The hotel row must not inherit the plane row's start date.
        assertFalse(HostRuns.hasLine(out, "tripentry[0].entryentity[1] ", "trip2startdate=2026-11-02"), out);
        // There is one invoice row per order, typed by the order's form and in detail-row order.
        assertTrue(out.contains("invoiceentry[0] ordertype=er_planebill\ninvoiceentry[1] ordertype=er_hotelbill\n"), out);
        // the second trip row is dropped, P-2 is reimbursed already
        assertFalse(out.contains("tripentry[1]") || out.contains("P-2"), out);
    }

    @Test
    void ordersOfTwoKindsSharingANumberDoNotStopThePush() {
        String out = HostRuns.run("tripreq_select_to_reim", r -> {
            // Adds a vehicle order on the same request and trip, also numbered P-1.
            r.getJSONObject("db").put("er_vehiclebill", JSONArray.parseArray("[{\"id\": 4, \"ordernum\": \"P-1\","
                    + " \"oabillnum\": \"CC-51\", \"tripid\": \"511\", \"applier\": 7, \"company\": 10, \"totalamount\": 60}]"));
            r.put("events", JSONArray.parseArray("[[\"push\", [51]]]"));
        });
        assertFalse(out.contains("push failed"), out);
        // The plane order still fills row 0 with its own form and dates.
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "ordernum=P-1", "orderformid=er_planebill",
                "trip2startdate=2026-11-02"), out);
    }

    @Test
    void ordersInAnotherCurrencyCountAtTheirRate() {
        // 380 CNY and 90 USD at 6.9: 380 + 621
        String out = HostRuns.run("tripreq_select_to_reim_currencies");
        assertTrue(HostRuns.hasLine(out, "", "billno=CC-81", "expenseamount=1001"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[1] ", "entrycurrency=#2(USD)", "exchangerate=6.9", "entryamount=621"), out);
    }

    @Test
    void requestWithoutOpenOrdersLeavesTheBillAsMapped() {
        String out = HostRuns.run("tripreq_select_to_reim");
        String second = out.substring(out.indexOf("billno=CC-52"));
        assertTrue(HostRuns.hasLine(out, "", "billno=CC-52", "applier=#8(Wang)"), out);
        // CC-52 has no open orders, so its bill keeps its mapped applier and gains no amount and
        // no detail rows.
        assertFalse(second.contains("expenseamount") || second.contains("entryentity["), second);
    }

    @Test
    void gridReimbursementsTakeCitiesAndTimesFromTheOrders() {
        String out = HostRuns.run("tripreq_select_to_reim", r -> {
            // Grid mode takes trip2from and trip2to from the orders, resolved through the
            // er_tripcity names, and the area from the er_triparea row that lists city 2. For
            // this, the hotel order is given dates and the city Beijing.
            r.put("sysparams", new JSONObject().fluentPut("er.10.tripreimbursetype", "grid"));
            JSONObject db = r.getJSONObject("db");
            db.put("er_tripcity", JSONArray.parseArray("[{\"id\": 1, \"name\": \"Shenzhen\"}, {\"id\": 2, \"name\": \"Beijing\"}]"));
            db.put("er_triparea", JSONArray.parseArray("[{\"id\": 5, \"name\": \"North\", \"entryentity\": [{\"city\": 2}]}]"));
            db.getJSONArray("er_hotelbill").getJSONObject(0).fluentPut("checkindate", "2026-11-02")
                    .fluentPut("checkoutdate", "2026-11-05").put("cityname", "Beijing");
            r.put("events", JSONArray.parseArray("[[\"push\", [51]]]"));
        });
        assertTrue(out.contains("trip2to=#2(Beijing)") && out.contains("trip2from=#1(Shenzhen)"), out);
        assertTrue(out.contains("triparea=#5(North)"), out);
        // Grid mode builds no invoice rows.
        assertFalse(out.contains("invoiceentry["), out);
    }
}
