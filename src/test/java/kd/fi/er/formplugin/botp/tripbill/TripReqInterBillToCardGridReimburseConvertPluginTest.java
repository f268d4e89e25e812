/*
 * Drives the tripreq_to_cardgrid scenarios, which convert international trip requests into
 * card-grid reimbursement bills. The booked orders are placed on the trips they belong to, and
 * default expense rows come from expense items flagged isdefault. Tests edit the fixture tables
 * (er_tripreqbill_inter, er_stdconfig, er_tripexpenseitem and the order tables) or the push
 * variables and sysparams, then read the printed bills. Orders with a trip id go to that trip, and
 * meal orders without one are placed by city, then by date, then on the first trip.
 * Foreign-currency rows are converted at the trip rate and mark the bill iscurrency. Selections
 * with a change in progress, mixed companies or an earlier push are refused.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripReqInterBillToCardGridReimburseConvertPluginTest {

    /**
     * The default scenario pushes requests 61 and 62, which give two target bills.
     */
    private static final String RUN = "tripreq_to_cardgrid";

    /**
     * Returns a fixture table as a live array, so added or edited rows go into the run.
     */
    private static JSONArray rows(JSONObject run, String table) {
        return run.getJSONObject("db").getJSONArray(table);
    }

    /**
     * Parses a fixture row written as JSON text.
     */
    private static JSONObject row(String json) {
        return JSONObject.parseObject(json);
    }

    /** The printed part of the first target bill (up to the second one, if any). */
    private static String firstBill(String out) {
        // Each bill starts with a "== data " header. The next header is searched after the first
        // one, and without a second header the rest of the output is taken, so the output must
        // hold at least one header.
        int first = out.indexOf("== data ");
        int second = out.indexOf("== data ", first + 1);
        return second < 0 ? out.substring(first) : out.substring(first, second);
    }

    @Test
    void requestsBecomeCardGridBillsWithTheirOrdersOnTheirTrips() {
        String out = HostRuns.run(RUN);
        String first = firstBill(out);
        // The request itself becomes writeoffapply[0], with its id, route, start date and
        // travelers.
        assertTrue(HostRuns.hasLine(first, "writeoffapply[0] ", "id=900001", "applybillno=CC-61", "applyrvehicle=plane",
                "applyfromcity=#110(Beijing)", "applytocity=#310(Shanghai)", "applystartdate=2026-03-01"), first);
        assertTrue(first.contains("writeoffapply[0].applytravelers[1] fbasedataid=#7(Li)"), first);
        // An empty prefix matches any line, here the bill head, which must be both multi-currency
        // and in step mode.
        assertTrue(HostRuns.hasLine(first, "", "iscurrency=true", "enablestep=1"), first);
        // the USD hotel order at 7.1, on the trip it was booked for, beside the default subsidy row
        assertTrue(first.contains("tripentry[0].entryentity[0] seq=1, expenseitem=#204(Subsidy)"), first);
        // The USD hotel order of 600 at rate 7.1 gives 600 × 7.1 = 4260 in the bill currency.
        assertTrue(HostRuns.hasLine(first, "tripentry[0].entryentity[", "expenseitem=#202(Hotel)", "entrycurrency=#2(USD)",
                "exchangerate=7.1", "orientryamount=600", "entryamount=4260", "ordernum=H-1"), first);
        assertTrue(HostRuns.hasLine(first, "tripentry[1].entryentity[", "expenseitem=#201(Flight)", "ordernum=O-2"), first);
        // the meal order without a trip goes to the trip whose destination is its city
        assertTrue(HostRuns.hasLine(first, "tripentry[0].entryentity[", "expenseitem=#203(Meal)", "ordernum=M-1"), first);
        // The trip total of 5240 includes the 4260 hotel row, and the trip keeps source id 611.
        assertTrue(HostRuns.hasLine(first, "tripentry[0] ", "tripentrysourceid=611", "tripamount=5240"), first);
        // The second bill, from Wang's request, has only local-currency rows, so no iscurrency
        // appears. Order O-3 is placed on neither bill.
        String second = out.substring(out.indexOf("applier=#8(Wang)"));
        assertFalse(second.contains("iscurrency"), second);
        assertTrue(HostRuns.hasLine(second, "tripentry[0].entryentity[1] ", "expenseitem=#202(Hotel)", "ordernum=H-2"), second);
        assertFalse(out.contains("O-3"), out);
    }

    @Test
    void headAmountSumsTheRowsInTheBillsCurrency() {
        // 430 CNY and 250 EUR at 7.8: 430 + 1950
        String out = HostRuns.run("tripreq_to_cardgrid_currencies");
        // 250 × 7.8 = 1950, and 430 + 1950 = 2380.
        assertTrue(HostRuns.hasLine(out, "", "iscurrency=true", "expenseamount=2380"), out);
    }

    @Test
    void requestPushedOnceIsLeftOutAndOrderWithoutCurrencyStaysOff() {
        // Request 61 already has a downstream bill and is refused by bill number, while CC-62
        // still converts. Order O-4, which has no currency, is not placed.
        String out = HostRuns.run("tripreq_to_cardgrid_pushed");
        assertTrue(out.contains("not pushed [61]: 出差申请单：“CC-61”已经生成了下游单据，不能再次生成。"), out);
        assertTrue(out.contains("applybillno=CC-62"), out);
        assertFalse(out.contains("O-4"), out);
        // a parameter other than 0 lets a request be pushed again
        String again = HostRuns.run("tripreq_to_cardgrid_pushed",
                r -> r.getJSONObject("sysparams").put("er.100.reqbilltoreimbursecount", 1));
        assertFalse(again.contains("not pushed"), again);
        assertTrue(again.contains("applybillno=CC-61"), again);
    }

    @Test
    void changeInProgressOrMixedCompaniesRefuseTheWholeSelection() {
        // An added change request CC-63 in status B, with biztype 2 and a trip pointing at source
        // trip 621, refuses both selected requests. In status C the same row does not block.
        String changing = HostRuns.run(RUN, r -> rows(r, "er_tripreqbill_inter").add(row("{\"id\": 63, \"billno\": \"CC-63\","
                + " \"billstatus\": \"B\", \"biztype\": \"2\", \"company\": 100, \"tripentry\": [{\"id\": 631, \"sourcetripid\": 621}]}")));
        assertTrue(changing.contains("not pushed [61, 62]: 所选数据中包含在途变更的出差申请单"), changing);
        String approvedChange = HostRuns.run(RUN, r -> rows(r, "er_tripreqbill_inter").add(row("{\"id\": 63, \"billno\": \"CC-63\","
                + " \"billstatus\": \"C\", \"biztype\": \"2\", \"company\": 100, \"tripentry\": [{\"id\": 631, \"sourcetripid\": 621}]}")));
        assertFalse(approvedChange.contains("not pushed"), approvedChange);

        // Moving request 62 to company 200 refuses the mixed selection. Passing company 100 in
        // selectreqinterbillcompanyId lets it through.
        String mixed = HostRuns.run(RUN, r -> rows(r, "er_tripreqbill_inter").getJSONObject(1).put("company", 200));
        assertTrue(mixed.contains("not pushed [61, 62]: 当前选择的出差申请单的申请人公司不一致，请重新选择。"), mixed);
        String chosenCompany = HostRuns.run(RUN, r -> {
            rows(r, "er_tripreqbill_inter").getJSONObject(1).put("company", 200);
            r.getJSONObject("variables").put("selectreqinterbillcompanyId", "100");
        });
        assertFalse(chosenCompany.contains("not pushed"), chosenCompany);
    }

    @Test
    void stepModeNeedsTheSwitchAndAPushThatSaysSo() {
        // Step mode is off when the first er_stdconfig value is false, and also when
        // botp_push_op_key is plain push, so enablestep is not printed in either case.
        String off = HostRuns.run(RUN, r -> rows(r, "er_stdconfig").getJSONObject(0).put("value", "false"));
        assertFalse(off.contains("enablestep"), off);
        String otherOp = HostRuns.run(RUN, r -> r.getJSONObject("variables").put("botp_push_op_key", "push"));
        assertFalse(otherOp.contains("enablestep"), otherOp);
    }

    @Test
    void autoPushScopeLimitsTheDefaultExpenseRows() {
        // An added default item with attribute 0 appears on a plain push. With cosmicAutoPush and
        // reimscope 1 it is left out while Subsidy stays. With reimscope 2 Subsidy is left out
        // while the hotel order H-1 stays.
        String local = "{\"id\": 205, \"number\": \"TI-5\", \"name\": \"Local\", \"attribute\": \"0\", \"isdefault\": true}";
        String plain = HostRuns.run(RUN, r -> rows(r, "er_tripexpenseitem").add(row(local)));
        assertTrue(plain.contains("expenseitem=#205(Local)"), plain);
        String scope1 = HostRuns.run(RUN, r -> {
            rows(r, "er_tripexpenseitem").add(row(local));
            r.getJSONObject("variables").fluentPut("cosmicAutoPush", "true").put("reimscope", "1");
        });
        assertFalse(scope1.contains("#205(Local)"), scope1);
        assertTrue(scope1.contains("expenseitem=#204(Subsidy)"), scope1);
        String scope2 = HostRuns.run(RUN, r -> r.getJSONObject("variables").fluentPut("cosmicAutoPush", "true").put("reimscope", "2"));
        assertFalse(scope2.contains("#204(Subsidy)"), scope2);
        assertTrue(scope2.contains("ordernum=H-1"), scope2);
    }

    @Test
    void defaultRowsTakeTheTripCurrencyAtItsRateAndMarkTheBillMultiCurrency() {
        // Setting request 62's first trip to currency 2 and pushing only 62 makes its Subsidy row
        // USD at 7.1 and marks Wang's bill multi-currency.
        String out = HostRuns.run(RUN, r -> {
            rows(r, "er_tripreqbill_inter").getJSONObject(1).getJSONArray("tripentry").getJSONObject(0).put("tripcurrency", 2);
            r.put("events", JSONArray.parseArray("[[\"push\", [62]]]"));
        });
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "expenseitem=#204(Subsidy)", "entrycurrency=#2(USD)",
                "exchangerate=7.1"), out);
        assertTrue(HostRuns.hasLine(out, "", "iscurrency=true", "applier=#8(Wang)"), out);
    }

    @Test
    void mealOrdersGoByDateWhenNoCityFitsElseToTheFirstTrip() {
        // Meal M-1 set to Hangzhou is placed on trip 1, while M-2 in Hangzhou dated 2026-05-01
        // goes to trip 0.
        String out = HostRuns.run(RUN, r -> {
            rows(r, "er_mealbill").getJSONObject(0).put("mealcityname", "Hangzhou");
            rows(r, "er_mealbill").add(row("{\"id\": 22, \"ordernum\": \"M-2\", \"oabillnum\": \"CC-61\", \"operationtype\": \"8\","
                    + " \"totalamount\": 60, \"currency\": 1, \"company\": 100, \"mealcityname\": \"Hangzhou\", \"happenddate\": \"2026-05-01\"}"));
            r.put("events", JSONArray.parseArray("[[\"push\", [61]]]"));
        });
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[", "expenseitem=#203(Meal)", "ordernum=M-1"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[", "expenseitem=#203(Meal)", "ordernum=M-2"), out);
    }

    @Test
    void aMealOnTheLastDayOfATripGoesToThatTripAndAnUndatedMealToTheFirst() {
        String out = HostRuns.run(RUN, r -> {
            // M-1 dated 2026-03-06 goes to trip 1, so a trip's last day counts as part of it. The
            // undated M-2 goes to trip 0.
            rows(r, "er_mealbill").getJSONObject(0).fluentPut("mealcityname", "Hangzhou").put("happenddate", "2026-03-06");
            rows(r, "er_mealbill").add(row("{\"id\": 22, \"ordernum\": \"M-2\", \"oabillnum\": \"CC-61\", \"operationtype\": \"8\","
                    + " \"totalamount\": 60, \"currency\": 1, \"company\": 100, \"mealcityname\": \"Hangzhou\"}"));
            r.put("events", JSONArray.parseArray("[[\"push\", [61]]]"));
        });
        assertTrue(HostRuns.hasLine(out, "tripentry[1].entryentity[", "expenseitem=#203(Meal)", "ordernum=M-1"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[", "expenseitem=#203(Meal)", "ordernum=M-2"), out);
    }

    @Test
    void dailyControlPutsEachDayOfOrdersOnTheDailyItem() {
        String out = HostRuns.run(RUN, r -> {
            // With er.traveldailycontrol on and a flight item of ctrltype 4, both flights, O-1
            // dated 2026-03-01 and the added O-5 dated 2026-03-02, are placed on that item with
            // their own dates and amounts. The plain Flight item is not used.
            rows(r, "er_stdconfig").add(row("{\"id\": 2, \"key\": \"er.traveldailycontrol\", \"value\": \"true\"}"));
            rows(r, "er_tripexpenseitem").add(row("{\"id\": 206, \"number\": \"TI-6\", \"name\": \"Daily flight\","
                    + " \"operationtype\": \"1\", \"ctrltype\": \"4\"}"));
            rows(r, "er_planebill").add(row("{\"id\": 5, \"ordernum\": \"O-5\", \"oabillnum\": \"CC-61\", \"tripid\": \"611\","
                    + " \"operationtype\": \"1\", \"totalamount\": 400, \"currency\": 1, \"company\": 100, \"departdate\": \"2026-03-02\"}"));
            r.put("events", JSONArray.parseArray("[[\"push\", [61]]]"));
        });
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[", "expenseitem=#206(Daily flight)", "ordernum=O-1",
                "travelhappendate=2026-03-01"), out);
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[", "expenseitem=#206(Daily flight)", "ordernum=O-5",
                "orientryamount=400"), out);
        assertFalse(out.contains("#201(Flight)"), out);
    }
}
