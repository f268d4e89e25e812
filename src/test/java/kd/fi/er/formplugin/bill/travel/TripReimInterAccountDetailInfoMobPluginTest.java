/*
 * Tests the mobile account detail page of a trip reimbursement. Picking a payer account brings in
 * that account's currency rate and recalculates the received amount from a base of 200 in the bill
 * currency. The other scenarios vary the bill date, the rate's quote type, and the system
 * parameter er.isgetaccountcurrency.
 */
package kd.fi.er.formplugin.bill.travel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class TripReimInterAccountDetailInfoMobPluginTest {

    @Test
    void pickedAccountBringsItsCurrencyRateAndReceivedAmount() {
        String out = HostRuns.run("bill_accountinfo");
        // The payer lookup opens this account list form with the applier id and single select,
        // which is why the plain f7 for payer is reported as cancelled.
        assertTrue(out.contains("show form: er_tripcardgrid_rec_mb ADDNEW {applierId=7, singleSelect=true}"));
        assertTrue(out.contains("f7 payer cancelled"));
        // Worked: 200 × 7.1 = 1420.00.
        assertTrue(out.contains("payeraccount=9900123, accexchangerate=7.1, receiveamount=1420.00}"));
        assertTrue(out.contains("returned: {entryIndex=1,"));
    }

    @Test
    void clearingThePayerPutsTheLineBackInTheBillCurrency() {
        // Inserts a setValue that clears payer at position 2 of the existing events, so the first
        // two events run before it.
        String out = HostRuns.run("bill_accountinfo", r -> r.getJSONArray("events").add(2,
                JSONArray.parseArray("[\"setValue\", \"payer\", null]")));
        // With no payer, the rate falls back to 1 and the amount stays at 200.00.
        assertTrue(out.contains("accexchangerate=1, receiveamount=200.00}"), out);
        assertTrue(out.contains("returned: {entryIndex=1,"), out);
    }

    @Test
    void closingThePickerWithoutChoiceKeepsTheLine() {
        String out = HostRuns.run("bill_accountinfo_noselect");
        assertTrue(out.contains("accexchangerate=1, receiveamount=100}"));
        assertTrue(out.contains("returned: {entryIndex=0,"));
    }

    @Test
    void rateIsTheOneValidOnTheBillDate() {
        // A bizdate of 2025-06-01 selects the rate valid then: 200 × 6.5 = 1300.00.
        String out = HostRuns.run("bill_accountinfo", r -> r.getJSONObject("params").put("bizdate", "2025-06-01"));
        assertTrue(out.contains("accexchangerate=6.5, receiveamount=1300.00}"));
    }

    @Test
    void indirectQuoteDividesByTheRate() {
        String out = HostRuns.run("bill_accountinfo", r -> {
            // quotetype 1 makes the rate a divisor: 200 / 0.16 = 1250.00.
            r.getJSONObject("db").getJSONArray("bd_exrate_tree").getJSONObject(0).put("quotetype", "1");
            r.getJSONObject("db").getJSONArray("bd_exrate_tree").getJSONObject(0).put("excval", 0.16);
        });
        assertTrue(out.contains("accexchangerate=0.16, receiveamount=1250.00}"));
    }

    @Test
    void withoutTheAccountCurrencyParameterTheBillRateStays() {
        String out = HostRuns.run("bill_accountinfo", r -> r.getJSONObject("sysparams").remove("er.isgetaccountcurrency"));
        // Without the parameter, the account is still filled in but the rate stays 1 and the
        // amount stays 200.00.
        assertTrue(out.contains("payeraccount=9900123, accexchangerate=1, receiveamount=200.00}"));
        assertFalse(out.contains("accexchangerate=7.1"));
    }
}
