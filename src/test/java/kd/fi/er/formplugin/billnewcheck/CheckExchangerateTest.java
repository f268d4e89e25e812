/*
 * Drives the billnewcheck_exchangerate scenario and counts how often the missing-exchange-rate
 * warning is printed. Tests move the parent bill's bizdate, pick currencies through f7select
 * events, or remove the company, which shows that the rate lookup depends on the bill date and is
 * skipped without a company.
 */
package kd.fi.er.formplugin.billnewcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class CheckExchangerateTest {

    private static final String WARNING = "message: 该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工修改汇率。";

    /**
     * Counts occurrences by splitting on the message with limit -1, so a match at the very end
     * still yields its empty trailing piece. One warning gives two pieces, so the count is 1.
     */
    private static int warnings(String out) {
        return out.split(WARNING, -1).length - 1;
    }

    @Test
    void onlyACurrencyWithoutARateOnTheBillDateIsWarned() {
        String out = HostRuns.run("billnewcheck_exchangerate");
        assertEquals(1, warnings(out), out);
        assertTrue(out.contains("tripcurrency=#1(Renminbi)"), out);
    }

    @Test
    void theBillDateDecidesWhichRateIsInForce() {
        String out = HostRuns.run("billnewcheck_exchangerate", r -> {
            // On 2025-06-01 currency 3 has a rate in force and gives no warning, while currency 2
            // lacks one and is warned once.
            r.getJSONObject("parent").getJSONObject("data").put("bizdate", "2025-06-01");
            r.put("events", JSON.parseArray("[[\"f7select\",\"tripcurrency\",3]]"));
        });
        assertEquals(0, warnings(out), out);
        String usd = HostRuns.run("billnewcheck_exchangerate", r -> {
            r.getJSONObject("parent").getJSONObject("data").put("bizdate", "2025-06-01");
            r.put("events", JSON.parseArray("[[\"f7select\",\"tripcurrency\",2]]"));
        });
        assertEquals(1, warnings(usd), usd);
    }

    @Test
    void aTypedInCurrencyIsCheckedToo() {
        // The extra arguments -1 and "typed" replay the currency as typed in rather than picked,
        // and it still triggers the check.
        String out = HostRuns.run("billnewcheck_exchangerate", r -> r.put("events",
                JSON.parseArray("[[\"f7select\",\"tripcurrency\",3,-1,\"typed\"]]")));
        assertEquals(1, warnings(out), out);
    }

    @Test
    void aBillWithoutCompanyIsNotChecked() {
        // With no company on the parent bill, no warning appears at all.
        String out = HostRuns.run("billnewcheck_exchangerate",
                r -> r.getJSONObject("parent").getJSONObject("data").remove("company"));
        assertFalse(out.contains(WARNING), out);
    }
}
