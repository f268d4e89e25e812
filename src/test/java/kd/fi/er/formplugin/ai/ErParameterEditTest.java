/*
 * Drives the ai_parameteredit scenario through HostRuns, which returns a text transcript of what
 * the form did, and asserts on substrings of that transcript. Every test but the first replaces
 * the scenario's events with a JSON array of small steps, such as adding a row, setting a cell on
 * a row or clicking OK. Together the tests check how the OK button handles the parameter rows:
 * filled rows come back as a map with custom parameters nested inside, fully blank rows are
 * dropped, a half-filled row is refused and selected, and an over-long result is refused.
 */
package kd.fi.er.formplugin.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class ErParameterEditTest {

    /**
     * Overwrites the run's whole events list with the parsed array, so the scenario's default
     * events do not run as well.
     */
    private static void events(com.alibaba.fastjson.JSONObject run, String json) {
        run.put("events", JSON.parseArray(json));
    }

    @Test
    void okReturnsTheRowsInOrderWithCustomParamsAsAMap() {
        String out = HostRuns.run("ai_parameteredit");
        assertTrue(out.contains("returned: {formId=er_dailyreimbursebill, billType=daily, customParams={source=ai}}"), out);
        assertTrue(out.contains("closed"), out);
    }

    @Test
    void aValueWithoutANameSelectsTheRowAndReturnsNothing() {
        // The new row gets only a value, on row 2, so its name is empty and the form must select
        // that row instead of returning.
        String out = HostRuns.run("ai_parameteredit", r -> events(r,
                "[[\"addRow\",\"entryentity\"],[\"setValue\",\"paramvalue\",\"x\",2],[\"click\",\"btnok\"]]"));
        assertTrue(out.contains("tip: 参数名不能为空。"), out);
        assertTrue(out.contains("control entryentity: {selected=[2]}"), out);
        assertFalse(out.contains("returned"), out);
    }

    @Test
    void aNameWithoutAValueIsRefused() {
        String out = HostRuns.run("ai_parameteredit", r -> events(r,
                "[[\"setValue\",\"paramvalue\",\" \",1],[\"click\",\"btnok\"]]"));
        assertTrue(out.contains("tip: 参数值不能为空。"), out);
        assertTrue(out.contains("control entryentity: {selected=[1]}"), out);
        assertFalse(out.contains("closed"), out);
    }

    @Test
    void rowsBlankInBothCellsAreSkipped() {
        String out = HostRuns.run("ai_parameteredit", r -> events(r,
                "[[\"addRow\",\"entryentity\"],[\"click\",\"btnok\"]]"));
        // The added row is empty in both cells, so it adds no key to the returned map.
        assertTrue(out.contains("returned: {formId=er_dailyreimbursebill, billType=daily}"), out);
    }

    @Test
    void aMapLongerThan255CharactersIsNotReturned() {
        StringBuilder longValue = new StringBuilder();
        // One value of 250 characters plus the text of the rest of the map takes the serialized
        // map past the 255-character limit.
        for (int i = 0; i < 250; i++) {
            longValue.append('v');
        }
        JSONArray events = JSON.parseArray("[[\"setValue\",\"paramvalue\",\"\",1],[\"click\",\"btnok\"]]");
        // Index 2 of the first step is its value slot, so the long string replaces the empty
        // placeholder after parsing.
        events.getJSONArray(0).set(2, longValue.toString());
        String out = HostRuns.run("ai_parameteredit", r -> r.put("events", events));
        assertTrue(out.contains("error: 参数配置过多，导致数据超长，请删除部分参数后再保存。"), out);
        assertFalse(out.contains("returned"), out);
    }
}
