/*
 * Drives the billingpool_select scenario and checks which invoice-pool bills are offered for
 * selection, judged by the billno entries printed in the output. Each test edits the fixture's
 * first er_billingpoolconfig row, the pool rows in er_select_billingpool, or the run's params
 * before the run. The baseline offers only BP01 and BP02. Other tests show how the import and
 * manual-add switches, the collector range and strict period control change that set.
 */
package kd.fi.er.formplugin.billingpool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class BillingPoolSelectTest {

    /**
     * The scenarios use only the first configuration row, so every config edit goes to index 0.
     */
    private static JSONObject config(JSONObject run) {
        return run.getJSONObject("db").getJSONArray("er_billingpoolconfig").getJSONObject(0);
    }

    private static JSONObject pool(JSONObject run, int index) {
        return run.getJSONObject("db").getJSONArray("er_select_billingpool").getJSONObject(index);
    }

    @Test
    void onlyOpenInvoicePoolBillsOfTheUserPayeeAndCompanyAreOffered() {
        String out = HostRuns.run("billingpool_select");
        assertTrue(out.contains("billno=BP01"), out);
        assertTrue(out.contains("billno=BP02"), out);
        // Every fixture pool other than BP01 and BP02 must be missing from the baseline output.
        for (String other : new String[]{"BP03", "BP04", "BP05", "BP06", "BP07"}) {
            assertFalse(out.contains("billno=" + other), out);
        }
    }

    @Test
    void withoutACostCompanyOrAConfigurationNothingIsOffered() {
        // Each run removes a different input: the cost company in params, the enabled flag of the
        // configuration, or the params object as a whole. None of them may print any bill.
        String noCompany = HostRuns.run("billingpool_select", r -> r.getJSONObject("params").remove("costcompany"));
        assertFalse(noCompany.contains("billno="), noCompany);
        String noConfig = HostRuns.run("billingpool_select", r -> config(r).put("enable", "0"));
        assertFalse(noConfig.contains("billno="), noConfig);
        String noParams = HostRuns.run("billingpool_select", r -> r.remove("params"));
        assertFalse(noParams.contains("billno="), noParams);
    }

    @Test
    void withNeitherImportNorManualAddThePayeeAndCompanyAreNotMatched() {
        // When canimport is turned off, BP03 and BP07 start to appear, so the payee and company
        // filter no longer applies, but BP04 stays out for some other reason.
        String out = HostRuns.run("billingpool_select", r -> config(r).put("canimport", false));
        assertTrue(out.contains("billno=BP03"), out);
        assertTrue(out.contains("billno=BP07"), out);
        assertFalse(out.contains("billno=BP04"), out);
    }

    @Test
    void theCollectorRangeDecidesWhoseBillsMayBePicked() {
        // Setting pool 5's projectower to base data 7 alone does not offer BP06. With the COMPANY
        // range and company 100, BP06 is offered and BP01 drops out.
        String self = HostRuns.run("billingpool_select", r -> pool(r, 5).put("projectower", JSONArray.parseArray("[{\"fbasedataid\":7}]")));
        assertFalse(self.contains("billno=BP06"), self);
        String company = HostRuns.run("billingpool_select", r -> {
            pool(r, 5).put("projectower", JSONArray.parseArray("[{\"fbasedataid\":7}]"));
            pool(r, 5).put("company", 100);
            config(r).put("collectorselectrange", "COMPANY");
        });
        assertTrue(company.contains("billno=BP06"), company);
        assertFalse(company.contains("billno=BP01"), company);
    }

    @Test
    void strictControlKeepsInvoicesOfThePeriodAndThisYear() {
        // Dates are taken relative to today, so the test holds on any day. With a 30-day period,
        // BP01 dated 40 days back is dropped and BP02 dated today is kept.
        LocalDate now = LocalDate.now();
        String out = HostRuns.run("billingpool_select", r -> {
            config(r).put("canmanualadd", true);
            config(r).put("ctltype", "STRICT_CONTROL");
            config(r).put("period", 30);
            pool(r, 0).put("invoicedate", now.minusDays(40).toString());
            pool(r, 1).put("invoicedate", now.toString());
        });
        assertFalse(out.contains("billno=BP01"), out);
        assertTrue(out.contains("billno=BP02"), out);
        // A 400-day period would reach back to last December 31, but BP02 is still dropped there,
        // so invoices from an earlier year are excluded beyond the period check.
        String lastYear = HostRuns.run("billingpool_select", r -> {
            config(r).put("canmanualadd", true);
            config(r).put("ctltype", "STRICT_CONTROL");
            config(r).put("period", 400);
            pool(r, 1).put("invoicedate", LocalDate.of(now.getYear() - 1, 12, 31).toString());
        });
        assertTrue(lastYear.contains("billno=BP01"), lastYear);
        assertFalse(lastYear.contains("billno=BP02"), lastYear);
    }
}
