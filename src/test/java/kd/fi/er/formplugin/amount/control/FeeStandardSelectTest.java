/*
 * Drives the amount_feestandardselect scenario, in which the fee standards selected in billlistap
 * are checked against the parent bill before they are returned. Event index 1 is the answer to the
 * cover confirmation. Tests that expect no question remove that answer, and one test changes it to
 * "No". The selection, the parent bill's data and the parent itself are edited per test to reach
 * the agree, clash, refuse, empty and unchecked paths.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

/** Picking fee standards for a bill: the bill's company and business item, conflicts, cover confirmation. */
class FeeStandardSelectTest {

    @Test
    void agreeingStandardsAreReturnedWithoutAsking() {
        // Removing the confirmation answer shows that agreeing standards never need one.
        String out = HostRuns.run("amount_feestandardselect", r -> r.getJSONArray("events").remove(1));
        assertTrue(out.contains("returned: [1, 2]\nclosed"), out);
        assertFalse(out.contains("confirm:"), out);
    }

    @Test
    void standardsClashingWithTheBillAreReturnedAfterCover() {
        String out = HostRuns.run("amount_feestandardselect", FeeStandardSelectTest::billInAnotherDepartment);
        // The confirm line is followed directly by the return and the close, so the default answer
        // leads straight to returning.
        assertTrue(out.contains("confirm: 所选费用标准的业务信息与单据现有业务信息冲突，是否覆盖？ [cover]\nreturned: [1, 2]\nclosed"), out);
    }

    private static void billInAnotherDepartment(JSONObject run) {
        // Setting the bill's costdept to 12 makes the bill clash with the selected standards.
        run.getJSONObject("parent").getJSONObject("data").put("costdept", 12);
    }

    @Test
    void listShowsOnlyTheBillsCompanyAndBusinessItem() {
        String out = HostRuns.run("amount_feestandardselect");
        assertTrue(out.contains("number=FS1") && out.contains("number=FS2") && out.contains("number=FS3"), out);
        // FS4 is left out because it does not match the bill's company and business item.
        assertFalse(out.contains("FS4"), out);
    }

    @Test
    void standardsDifferingInADimensionAreRefused() {
        String out = HostRuns.run("amount_feestandardselect", r -> {
            // Standards 1 and 3 differ in a dimension, so the selection is refused before any
            // confirmation.
            r.getJSONObject("selected").put("billlistap", JSONArray.parseArray("[1, 3]"));
            r.getJSONArray("events").remove(1);
        });
        assertTrue(out.contains("message: 所选费用标准的业务信息不完全相同，请重新选择。"), out);
        assertFalse(out.contains("confirm:") || out.contains("closed"), out);
    }

    @Test
    void nothingSelectedAsksForAStandard() {
        String out = HostRuns.run("amount_feestandardselect", r -> {
            // An empty selection only raises a message; the form neither returns nor closes.
            r.getJSONObject("selected").put("billlistap", new JSONArray());
            r.getJSONArray("events").remove(1);
        });
        assertTrue(out.contains("message: 请至少选择一条费用标准。"), out);
        assertFalse(out.contains("returned") || out.contains("closed"), out);
    }

    @Test
    void refusingToCoverKeepsTheSelectorOpen() {
        String out = HostRuns.run("amount_feestandardselect", r -> {
            billInAnotherDepartment(r);
            // Answering "No" at the cover question leaves the selector open with nothing returned.
            r.getJSONArray("events").getJSONArray(1).set(2, "No");
        });
        assertTrue(out.contains("[cover]"), out);
        assertFalse(out.contains("returned") || out.contains("closed"), out);
    }

    @Test
    void withoutParentBillTheSelectionGoesBackUnchecked() {
        String out = HostRuns.run("amount_feestandardselect", r -> {
            // With no parent bill there is nothing to filter by or compare against, so FS4 is
            // listed and the selection returns unconfirmed.
            r.remove("parent");
            r.getJSONArray("events").remove(1);
        });
        assertTrue(out.contains("returned: [1, 2]\nclosed"), out);
        assertFalse(out.contains("confirm:"), out);
        assertTrue(out.contains("number=FS4"), out);
    }
}
