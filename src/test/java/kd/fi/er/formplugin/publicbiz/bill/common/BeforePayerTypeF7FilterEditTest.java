/*
 * Tests which payer, supplier, customer and other-contact-unit records the bill's lookups offer,
 * running the publicbiz_payerf7 scenario. Variants set the er.100.publiccurrentunit parameter to 1
 * or 2, or remove costcompany from the bill data. The expected ids then show the narrowing, which
 * depends on the parameter, the cost company and each record's enable flag.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class BeforePayerTypeF7FilterEditTest {

    @Test
    void payerAndSupplierLookupsKeepEnabledRecordsOfTheCostCompany() {
        String out = HostRuns.run("publicbiz_payerf7");
        // Four lookup lines appear in this order: billpayerid, billpayerid again, supplier and
        // customer. The second payer lookup and the supplier lookup shrink to one record each.
        assertTrue(out.contains("f7 billpayerid: #11 #12 #13\nf7 billpayerid: #11\nf7 supplier: #21\nf7 customer: #11 #12 #13\n"), out);
    }

    @Test
    void companyParameterTwoFiltersByTheBillCompany() {
        String out = HostRuns.run("publicbiz_payerf7",
                r -> r.put("sysparams", JSON.parseObject("{\"er.100.publiccurrentunit\": \"2\"}")));
        assertTrue(out.contains("f7 billpayerid: #12\nf7 supplier: #23\n"), out);
    }

    @Test
    void withoutCostCompanyOnlyEnabledRecordsAreKept() {
        // With no costcompany, payers 11 and 12 and suppliers 21 and 23 remain.
        String out = HostRuns.run("publicbiz_payerf7", r -> r.getJSONObject("data").remove("costcompany"));
        assertTrue(out.contains("f7 billpayerid: #11 #12\nf7 supplier: #21 #23\n"), out);
    }

    @Test
    void otherContactUnitsAreOrgFilteredOnlyUnderParameterOne() {
        // Shared setup: it switches row 0 to other contact units and seeds three of them. Units 31
        // and 33 are created by org 200, 32 by org 100, and 33 is disabled. The events are
        // replaced by a request and one othercontactunit lookup.
        java.util.function.Consumer<JSONObject> unit = r -> {
            r.getJSONObject("data").getJSONArray("accountentry").getJSONObject(0).put("payertype", "cas_othercontactunit");
            r.getJSONObject("db").put("cas_othercontactunit", JSON.parseArray("[{\"id\": 31, \"createorg\": 200, \"enable\": true},"
                    + "{\"id\": 32, \"createorg\": 100, \"enable\": true}, {\"id\": 33, \"createorg\": 200, \"enable\": false}]"));
            r.put("events", JSON.parseArray("[[\"request\"], [\"f7\", \"othercontactunit\"]]"));
        };
        String one = HostRuns.run("publicbiz_payerf7", unit.andThen(
                r -> r.put("sysparams", JSON.parseObject("{\"er.100.publiccurrentunit\": \"1\"}"))));
        assertTrue(one.contains("f7 othercontactunit: #31\n"), one);
        // With no sysparams, or with value 2, both enabled units 31 and 32 show; only value 1
        // narrows the list to 31. Disabled unit 33 never shows.
        assertTrue(HostRuns.run("publicbiz_payerf7", unit).contains("f7 othercontactunit: #31 #32\n"));
        String two = HostRuns.run("publicbiz_payerf7", unit.andThen(
                r -> r.put("sysparams", JSON.parseObject("{\"er.100.publiccurrentunit\": \"2\"}"))));
        assertTrue(two.contains("f7 othercontactunit: #31 #32\n"), two);
    }
}
