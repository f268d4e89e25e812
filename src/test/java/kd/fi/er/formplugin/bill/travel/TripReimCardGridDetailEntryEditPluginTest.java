/*
 * Exercises the reimbursement page that edits one expense row of a trip. The page recalculates the
 * row and writes it back to the parent trip page, whose output follows a '== parent' marker. Tests
 * cut the output at that marker so that page checks and parent checks read separate lines.
 * HostRuns.hasLine is given a row prefix and the fields expected on that row.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class TripReimCardGridDetailEntryEditPluginTest {

    /**
     * indexOf gives -1 when the marker is missing, and substring then throws
     * StringIndexOutOfBoundsException, which fails the test.
     */
    private static String parentOf(String out) {
        return out.substring(out.indexOf("== parent"));
    }

    @Test
    void editedRowIsRecalculatedAndWrittenBackToTheTripPage() {
        String out = HostRuns.run("bill_tripreimdetail");
        String page = out.substring(0, out.indexOf("== parent"));
        // the page shows the second trip's first row, the icon made a full address
        // 545 USD at 7.1, approved in full
        assertTrue(page.contains("tripentry[0] seq=2, tripamount=3869.5, tripappamount=3869.5, to=#2(Beijing), triporiamount=545"), out);
        // Worked: 545 × 7.1 = 3869.5 for both entryamount and entryappamount. With offset=true,
        // the whole 45 of tax is deductible.
        assertTrue(HostRuns.hasLine(page, "tripentry[0].entryentity[0] ", "expenseitemiconmob=https://er.example.test/ierp/icons/hotel.png",
                "offset=true", "orientryappamount=545", "taxamount=45", "deductibletax=45", "entrycurrency=#2(USD)",
                "exchangerate=7.1", "entryamount=3869.5", "entryappamount=3869.5"), out);
        // In the parent, the row keeps the foreign amount 545 with its currency and rate, so the
        // write-back carries the original figures and not just the converted one.
        assertTrue(HostRuns.hasLine(parentOf(out), "tripentry[0].entryentity[0] ", "orientryamount=545", "deductibletax=45",
                "entrycurrency=#2(USD)", "exchangerate=7.1"), out);
        assertTrue(out.contains("closed"), out);
    }

    @Test
    void rowWithoutTaxRateDeductsNothingAndRefusesTooMuchDeductibleTax() {
        String out = HostRuns.run("bill_tripreimdetail_notaxrate");
        assertTrue(out.contains("tip: 可抵扣税额不能大于税额。"), out);
        assertTrue(HostRuns.hasLine(parentOf(out), "tripentry[0].entryentity[1] ", "orientryamount=80", "entryappamount=80", "offset=true"), out);
        // The refused deductibletax=5 must not appear in the parent, which shows that the rejected
        // value is not written back.
        assertFalse(parentOf(out).contains("deductibletax=5"), out);
    }

    @Test
    void taxRateWorksOutTheTaxOnTheAmountLessTheAirportFee() {
        // Each event reads setValue, field, value and two indexes. They are listed so that offset
        // is on and the airport fee is set before the tax rate arrives.
        String out = HostRuns.run("bill_tripreimdetail", r -> r.put("events", JSONArray.parseArray(
                "[[\"setValue\", \"offset\", true, 0, 0], [\"setValue\", \"airportconstructionfee\", 50, 0, 0],"
                        + " [\"setValue\", \"taxrate\", 0.06, 0, 0]]")));
        // (436 - 50) / 1.06 x 0.06 = 21.85, deducted in full by the offset row
        assertTrue(HostRuns.hasLine(parentOf(out), "tripentry[0].entryentity[0] ", "taxamount=21.85", "deductibletax=21.85"), out);
        // A typed tax amount goes into taxamount and approvetaxtwo as entered, with no calculation
        // from the rate.
        String entered = HostRuns.run("bill_tripreimdetail", r -> r.put("events", JSONArray.parseArray(
                "[[\"setValue\", \"taxamounttwo\", 12, 0, 0]]")));
        assertTrue(HostRuns.hasLine(parentOf(entered), "tripentry[0].entryentity[0] ", "taxamount=12", "approvetaxtwo=12"), entered);
    }

    @Test
    void rateChangeReachesTheRowsOfTheSameCurrencyAndTheUnitPrice() {
        String out = HostRuns.run("bill_tripreimdetail", r -> r.put("events", JSONArray.parseArray(
                "[[\"setValue\", \"price\", 10, 0, 0], [\"setValue\", \"exchangerate\", 2, 0, 0]]")));
        String page = out.substring(0, out.indexOf("== parent"));
        // Worked: the row's amount of 436 × 2 = 872 for entryamount, and price 10 × 2 = 20 for
        // curprice, so the new rate reaches both the row amount and the unit price.
        assertTrue(HostRuns.hasLine(page, "tripentry[0].entryentity[0] ", "exchangerate=2", "entryamount=872", "curprice=20"), out);
    }
}
