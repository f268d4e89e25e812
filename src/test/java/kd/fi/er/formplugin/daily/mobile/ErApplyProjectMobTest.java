/*
 * Checks the mobile project apply bill in the daily_applyproject_mob scenario. Saving totals the
 * expense entries into head amounts and shows the applier. The expense area is visible only when
 * rows exist. The push to a public reimbursement is refused while the bill is unaudited.
 */
package kd.fi.er.formplugin.daily.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ErApplyProjectMobTest {

    /**
     * The bill under test is the first row of er_applyprojectbill_mob in the scenario's db.
     */
    private static JSONObject bill(JSONObject run) {
        return run.getJSONObject("db").getJSONArray("er_applyprojectbill_mob").getJSONObject(0);
    }

    @Test
    void saveTotalsTheEntriesAndShowsTheApplier() {
        String out = HostRuns.run("daily_applyproject_mob");
        // These totals come from the default expense rows; availableamount is filled only for the
        // default detail type.
        assertTrue(out.contains("update er_applyprojectbill_mob #5 [applyamount=1200, approveamount=1000, balanceamount=1000, "
                + "billcanloanamount=1000, availableamount=400, notpayamount=500"), out);
        assertTrue(out.contains("control lb_name: {text=Ann}"), out);
        assertTrue(out.contains("control expenseflex: {visible=true}"), out);
    }

    @Test
    void otherDetailTypesLeaveTheAvailableAmountAlone() {
        // With detail type biztype_other, approveamount is still totalled but availableamount no
        // longer shows 400.
        String out = HostRuns.run("daily_applyproject_mob", r -> bill(r).put("detailtype", "biztype_other"));
        assertTrue(out.contains("approveamount=1000"), out);
        assertFalse(out.contains("availableamount=400"), out);
    }

    @Test
    void pushOfAnUnauditedBillIsRefusedWithItsNumberButAnAuditedOneIsNot() {
        String refused = HostRuns.run("daily_applyproject_mob");
        // The refusal message includes the bill number AP-005, and the operation is then
        // cancelled.
        assertTrue(refused.contains("error: 单据AP-005未审核"), refused);
        assertTrue(refused.contains("operation pushpublicreimbursebill cancelled"), refused);
        // Status C lets the same push finish without an error.
        String out = HostRuns.run("daily_applyproject_mob", r -> bill(r).put("billstatus", "C"));
        assertFalse(out.contains("error:"), out);
        assertTrue(out.contains("operation pushpublicreimbursebill done"), out);
    }

    @Test
    void billWithoutExpenseRowsHidesTheExpenseArea() {
        // Without expense rows, every total is 0 and the expense area is hidden.
        String out = HostRuns.run("daily_applyproject_mob", r -> bill(r).remove("expenseentryentity"));
        assertTrue(out.contains("control expenseflex: {visible=false}"), out);
        assertTrue(out.contains("[applyamount=0, approveamount=0"), out);
    }
}
