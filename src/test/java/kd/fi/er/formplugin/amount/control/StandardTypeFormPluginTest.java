/*
 * Runs the amount_standardtype scenario, whose default params make a new trip type and whose
 * events pick expense items, change special bills and then save. Other tests drop one event,
 * replace the events with a bare save, or drop the params. The last two load stored type 9 in EDIT
 * status, with and without ispreset and a standard that refers to it.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

/** Editing a standard type: pickers, trip defaults, preset and in-use locks, one special bill type. */
class StandardTypeFormPluginTest {

    @Test
    void newTripTypeGetsDefaultsAndSavesWithOneSpecialBill() {
        String out = HostRuns.run("amount_standardtype");
        // The expense item picker ends with #32 and a newline, so that one item was picked.
        assertTrue(out.contains("f7 expenseitem: #32\n"), out);
        assertTrue(out.contains("tip: 费用项目范围中存在多个不同的专项报销单类型，请保持一致。"), out);
        assertTrue(out.contains("operation save done"), out);
        // Trip attributes 1 and 5 are among the trip dimension rows that the new trip type gets.
        assertTrue(out.contains("istrip=true") && out.contains("tripattribute=1") && out.contains("tripattribute=5"), out);
    }

    @Test
    void aConflictingSpecialBillIsReverted() {
        // Without event 2, row 1 ends with its item #31 and no specialbill cell, so the
        // conflicting special bill was reverted.
        String out = HostRuns.run("amount_standardtype", r -> r.getJSONArray("events").remove(2));
        assertTrue(out.contains("entryentity[1] id=900000004, seq=2, expenseitem=#31(Meals)\n"), out);
    }

    @Test
    void saveIsCancelledWhileSpecialBillsDiffer() {
        String out = HostRuns.run("amount_standardtype", r -> {
            // Row 1 is given a special bill that differs from the other rows, then saved; the save
            // must be cancelled and nothing inserted.
            r.getJSONObject("data").getJSONArray("entryentity").getJSONObject(1).put("specialbill", "er_dailyreimbursebill");
            r.put("events", JSONArray.parseArray("[[\"operate\", \"save\"]]"));
        });
        assertTrue(out.contains("operation save cancelled"), out);
        assertFalse(out.contains("insert er_standardtype"), out);
    }

    @Test
    void otherTypesLoseTheirTripDimensionRows() {
        // Without params the type is not a trip type, so it has no trip dimension rows and no
        // istrip flag.
        String out = HostRuns.run("amount_standardtype", r -> r.remove("params"));
        assertFalse(out.contains("tripdimensionentity[0]") || out.contains("istrip=true"), out);
    }

    @Test
    void presetTypeInUseLocksNumberAndDimension() {
        String out = HostRuns.run("amount_standardtype", r -> {
            JSONObject db = r.getJSONObject("db");
            // Type 9 is preset, and FS1 refers to it through stardardtype, so the type is both
            // preset and in use.
            db.put("er_standardtype", JSONArray.parseArray("[{\"id\": 9, \"number\": \"ST9\", \"ispreset\": true}]"));
            db.put("er_standard", JSONArray.parseArray("[{\"id\": 1, \"number\": \"FS1\", \"stardardtype\": 9}]"));
            r.put("pkId", 9);
            r.put("status", "EDIT");
            r.remove("events");
        });
        assertTrue(out.contains("control dimension: {enable=false}") && out.contains("control number: {enable=false}"), out);
    }

    @Test
    void anUnusedTypeKeepsItsDimensionOpen() {
        String out = HostRuns.run("amount_standardtype", r -> {
            // Type 9 is neither preset nor used by any standard, so no lock is applied.
            r.getJSONObject("db").put("er_standardtype", JSONArray.parseArray("[{\"id\": 9, \"number\": \"ST9\"}]"));
            r.put("pkId", 9);
            r.put("status", "EDIT");
            r.remove("events");
        });
        assertFalse(out.contains("control dimension") || out.contains("control number"), out);
    }
}
