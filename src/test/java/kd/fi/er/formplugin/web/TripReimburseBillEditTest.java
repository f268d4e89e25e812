/*
 * Checks the trip reimbursement bill page through the web_tripreimedit run and a variant with
 * withholding rows in several currencies. The tests cover tax offsetting, adding an expense row to
 * a trip, deleting and copying trips, converting withholding amounts, the pay currency on submit,
 * and what an applier or company change drops. Each test edits the stored bill through bill,
 * queues its own events, or both. It then reads the host's printout of the bill and its records.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class TripReimburseBillEditTest {

    /**
     * Returns the first stored bill of the card table. Edits made through it change the stored
     * bill the run works on before the run starts.
     */
    private static JSONObject bill(JSONObject run) {
        return run.getJSONObject("db").getJSONArray("er_tripreimbursebill_card").getJSONObject(0);
    }

    @Test
    void offsetNewExpenseRowTripDeletionAndSubmit() {
        // The default run adds an expense through the chooser, offsets the tax of detail row 0,
        // deletes the second trip and submits.
        String out = HostRuns.run("web_tripreimedit");
        assertTrue(out.contains("show form: er_chooseexpenseitem ADDNEW {formid=er_tripreimbursebill, companyid=10}"), out);
        // Offsetting the first detail row of the first trip fills its deductible tax with 30.
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "offset=true", "deductibletax=30"), out);
        // the picked item becomes a third row of the current trip, carrying the trip's cost bearers, date and cities
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[2] ", "expenseitem=#3000000502(Airfare)", "detailseq=3",
                "travelcostcompany=#10(Shenzhen Co)", "travelcostdept=#12(Finance dept)", "travelhappendate=2026-11-02",
                "trip2from=#1(Shenzhen)", "trip2to=#2(Beijing)", "entrycurrency=#1(CNY)"), out);
        // deleting the second trip takes its invoice with it and re-sums the bill
        assertFalse(out.contains("tripentry[1]"), out);
        // INV-3 belonged to the deleted trip, so no invoice line for it remains.
        assertFalse(out.contains("invoiceno=INV-3"), out);
        // The trailing comma keeps values such as 8000 or 800.5 from matching.
        assertTrue(out.contains("amount=800,"), out);
        assertTrue(out.contains("operation submit done"), out);
        // Submitting writes the bill back as an update of stored bill 40, not as an insert.
        assertTrue(out.contains("update er_tripreimbursebill_card #40 ["), out);
        assertTrue(out.contains("control tripamountlabel: {text=800.00}"), out);
    }

    @Test
    void anItemPickedForATripWithoutCurrencyIsStillFilledFromTheTrip() {
        // Turns the er.10.iscurrencyshowintripentry parameter on and removes the first trip's
        // currency. Picking the item must still fill the new row's company and cities from the
        // trip.
        String out = HostRuns.run("web_tripreimedit", r -> {
            r.getJSONObject("sysparams").put("er.10.iscurrencyshowintripentry", "true");
            bill(r).getJSONArray("tripentry").getJSONObject(0).remove("tripcurrency");
            r.put("events", JSONArray.parseArray("[[\"click\", \"addexpense\"], "
                    + "[\"closed\", \"er_chooseexpenseitem\", {\"tripexpenseId\": 3000000502}]]"));
        });
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[2] ", "expenseitem=#3000000502(Airfare)",
                "travelcostcompany=#10(Shenzhen Co)", "trip2from=#1(Shenzhen)", "trip2to=#2(Beijing)"), out);
    }

    @Test
    void deductibleTaxAboveTheTaxAmountIsReverted() {
        // A setValue event with five elements addresses detail row 0 under trip row 0. Turning
        // offset on sets the deductible tax to the row's 30; the entered 45 exceeds it and is set
        // back to 30.
        String out = HostRuns.run("web_tripreimedit", r -> r.put("events", JSONArray.parseArray(
                "[[\"setValue\", \"offset\", true, 0, 0], [\"setValue\", \"deductibletax\", 45, 0, 0]]")));
        assertTrue(HostRuns.hasLine(out, "tripentry[0].entryentity[0] ", "deductibletax=30"), out);
        // The lower value 20 is kept, and the 30 − 20 = 10 of tax that is not deducted shows as
        // iteminoutamount.
        String lower = HostRuns.run("web_tripreimedit", r -> r.put("events", JSONArray.parseArray(
                "[[\"setValue\", \"offset\", true, 0, 0], [\"setValue\", \"deductibletax\", 20, 0, 0]]")));
        // the tax not deducted is transferred out
        assertTrue(HostRuns.hasLine(lower, "tripentry[0].entryentity[0] ", "deductibletax=20", "iteminoutamount=10"), lower);
    }

    @Test
    void withholdingInACurrencyNoExpenseUsesIsZeroed() {
        // Row 0's currency appears in no trip detail row, so the plugin shows a tip and zeroes
        // that row's reimbursed amount. The host leaves zero values out of its printout, so a
        // missing whbursedamount=50 means the amount is 0.
        String out = HostRuns.run("web_tripreimedit_whcurrency");
        assertTrue(out.contains("tip: 该币种不在差旅明细中，无法冲销。"), out);
        assertTrue(HostRuns.hasLine(out, "withholdingentry[0] ", "withholdingbillno=WH-1"), out);
        assertFalse(out.contains("whbursedamount=50"), out);
        // Row 1's currency is in use, so its 150 stays in both the original and the local amount.
        assertTrue(HostRuns.hasLine(out, "withholdingentry[1] ", "whbursedamount=150", "whbursedcurramount=150"), out);
    }

    @Test
    void withholdingAmountsConvertByQuoteTypeAndLoanCheckType() {
        // loan check type 1: the original amount is edited, the local one follows (quote 0 multiplies, else divides)
        String multiplied = HostRuns.run("web_tripreimedit_whcurrency", r -> {
            // Gives row 0 currency 1 so the row can be offset, then edits its original amount.
            bill(r).getJSONArray("withholdingentry").getJSONObject(0).put("whcurrency", 1);
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"whbursedamount\", 50, 0]]"));
        });
        // A local amount of 356.17 for an original of 50 implies a rate of 7.1234, multiplied in.
        assertTrue(HostRuns.hasLine(multiplied, "withholdingentry[0] ", "whbursedamount=50", "whbursedcurramount=356.17"), multiplied);
        String divided = HostRuns.run("web_tripreimedit_whcurrency", r -> {
            bill(r).getJSONArray("withholdingentry").getJSONObject(0).put("whcurrency", 1);
            bill(r).getJSONArray("withholdingentry").getJSONObject(0).put("whquotetype", "1");
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"whbursedamount\", 50, 0]]"));
        });
        // Quote type 1 divides instead: 50 / 7.1234 = 7.019…, which rounds to 7.02.
        assertTrue(HostRuns.hasLine(divided, "withholdingentry[0] ", "whbursedamount=50", "whbursedcurramount=7.02"), divided);
        // the whole balance takes the stored local balance
        String whole = HostRuns.run("web_tripreimedit_whcurrency", r -> {
            bill(r).getJSONArray("withholdingentry").getJSONObject(0).put("whcurrency", 1);
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"whbursedamount\", 100, 0]]"));
        });
        assertTrue(HostRuns.hasLine(whole, "withholdingentry[0] ", "whbursedcurramount=712.34"), whole);
        // loan check type 2: the local amount is edited, the original one follows
        String local = HostRuns.run("web_tripreimedit_whcurrency", r -> {
            // Loan check type 2 reverses the direction: the local amount 356.17 is entered and the
            // original follows, 356.17 / 7.1234 = 50.
            bill(r).put("loanchecktype", "2");
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"whbursedcurramount\", 356.17, 0]]"));
        });
        assertTrue(HostRuns.hasLine(local, "withholdingentry[0] ", "whbursedamount=50", "whbursedcurramount=356.17"), local);
        // the original amount takes the precision of its own row's currency
        String yen = HostRuns.run("web_tripreimedit_whcurrency", r -> {
            // Adds currency 3 with no decimals and puts row 1 in that currency at rate 0.05, with
            // a balance of 4000.
            bill(r).put("loanchecktype", "2");
            r.getJSONObject("db").getJSONArray("bd_currency").add(JSONObject.parseObject("{\"id\": 3, \"name\": \"JPY\", \"amtprecision\": 0}"));
            JSONObject row = bill(r).getJSONArray("withholdingentry").getJSONObject(1);
            row.put("whcurrency", 3);
            row.put("orgiwhbalanceamount", 4000);
            row.put("whexchangerate", 0.05);
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"whbursedcurramount\", 33.33, 1]]"));
        });
        // 33.33 / 0.05 = 666.6, which rounds to 667 at currency 3's zero decimals.
        assertTrue(HostRuns.hasLine(yen, "withholdingentry[1] ", "whbursedamount=667", "whbursedcurramount=33.33"), yen);
    }

    @Test
    void submittingOnlyMonthlySettledExpensesPaysInTheBillCurrency() {
        // Sets the account row's currency to 2 and every detail row's settlement type to 2, then
        // submits.
        String out = HostRuns.run("web_tripreimedit", r -> {
            bill(r).getJSONArray("accountentry").getJSONObject(0).put("accountcurrency", 2);
            for (Object trip : bill(r).getJSONArray("tripentry")) {
                for (Object row : ((JSONObject) trip).getJSONArray("entryentity")) {
                    ((JSONObject) row).put("settlementtype", "2");
                }
            }
            r.put("events", JSONArray.parseArray("[[\"operate\", \"submit\"]]"));
        });
        // When every detail row has settlement type 2, submitting resets the account currency to
        // the bill currency, 1.
        assertTrue(HostRuns.hasLine(out, "accountentry[0] ", "accountcurrency=#1(CNY)"), out);
        // Without the settlement change the rows are mixed, and the account currency 2 is kept.
        String mixed = HostRuns.run("web_tripreimedit", r -> {
            bill(r).getJSONArray("accountentry").getJSONObject(0).put("accountcurrency", 2);
            r.put("events", JSONArray.parseArray("[[\"operate\", \"submit\"]]"));
        });
        assertTrue(HostRuns.hasLine(mixed, "accountentry[0] ", "accountcurrency=#2(USD)"), mixed);
    }

    @Test
    void applierChangeDropsLoanAndWithholdingRows() {
        String out = HostRuns.run("web_tripreimedit_whcurrency", r -> {
            // Gives the bill a loan-clearing row and stores user 9, so the applier can change to
            // that user.
            bill(r).put("clearloanentry", JSONArray.parseArray("[{\"id\": 451, \"loanbillno\": \"LN-1\", \"loanclearamount\": 200}]"));
            r.getJSONObject("db").getJSONArray("bos_user").add(JSONObject.parseObject("{\"id\": 9, \"name\": \"Zhou\"}"));
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"applier\", 9]]"));
        });
        // Both the loan rows and the withholding rows are gone after the change.
        assertFalse(out.contains("clearloanentry[0]"), out);
        assertFalse(out.contains("withholdingentry[0]"), out);
        // the pay amount is the approved expenses again, no loan cleared
        assertTrue(out.contains("encashamount=1250"), out);
    }

    @Test
    void companyChangeDropsTripsWhoseItemTheNewCompanyCannotUse() {
        String out = HostRuns.run("web_tripreimedit", r -> {
            // Adds company 11. Item 3000000501 belongs to company 10 and item 3000000502 to
            // company 11, and the second trip is given the latter.
            r.getJSONObject("db").getJSONArray("bos_org").add(JSONObject.parseObject(
                    "{\"id\": 11, \"name\": \"HK Co\", \"orgpattern\": 1, \"basecurrency\": 1}"));
            r.getJSONObject("db").put("er_tripexpenseitem", JSONArray.parseArray(
                    "[{\"id\": 3000000501, \"name\": \"Hotel\", \"createorg\": 10},"
                            + " {\"id\": 3000000502, \"name\": \"Airfare\", \"createorg\": 11}]"));
            bill(r).getJSONArray("tripentry").getJSONObject(1).put("tripexpenseitem", 3000000502L);
            r.put("events", JSONArray.parseArray("[[\"setValue\", \"company\", 11]]"));
        });
        assertTrue(out.contains("company=#11(HK Co)"), out);
        // Only the trip whose item company 11 owns remains. It now sits at index 0, and the bill
        // amount becomes its 450.
        assertTrue(HostRuns.hasLine(out, "tripentry[0] ", "tripexpenseitem=#3000000502(Airfare)", "tripamount=450"), out);
        assertFalse(out.contains("tripentry[1]"), out);
        assertTrue(out.contains("amount=450,"), out);
    }

    @Test
    void copiedTripGetsCopiesOfItsExpenseRowsNotTheSameRows() {
        // Focuses trip row 0, copies it and saves.
        String out = HostRuns.run("web_tripreimedit", r -> r.put("events", JSONArray.parseArray(
                "[[\"rowClick\", \"tripentry\", 0], [\"operate\", \"copyentryrow\"], [\"operate\", \"save\"]]")));
        // The copy becomes the third trip row, and its second expense row repeats the original's
        // item and amount.
        assertTrue(HostRuns.hasLine(out, "tripentry[2].entryentity[1] ", "expenseitem=#3000000502(Airfare)", "entryamount=300"), out);
        // The copied expense rows must not carry the ids 4011 and 4012 of the original rows.
        assertFalse(out.contains("tripentry[2].entryentity[0] id=4011,") || out.contains("tripentry[2].entryentity[1] id=4012,"), out);
    }
}
