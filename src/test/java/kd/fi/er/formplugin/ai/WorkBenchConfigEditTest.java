/*
 * Exercises the ai_workbench_config edit form. The default record has its number disabled, and an
 * icon picked for it is stored as a relative path. Record 2 stays editable, and an empty picker
 * result writes no icon url.
 */
package kd.fi.er.formplugin.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class WorkBenchConfigEditTest {

    @Test
    void thePresetRecordLocksItsNumberAndStoresTheIconRelative() {
        String out = HostRuns.run("ai_workbench_config");
        assertTrue(out.contains("show form: ide_pictureselector ADDNEW"), out);
        assertTrue(out.contains("control number: {enable=false}"), out);
        assertTrue(out.contains("update er_workbench_config #1 [angenticonurl=icons/agent.png]"), out);
    }

    @Test
    void anotherRecordStaysEditableAndAnEmptyPickStoresNoIcon() {
        String out = HostRuns.run("ai_workbench_config", r -> {
            // Switching the key to 2 and closing the angenticon picker with an empty object covers
            // the editable record and the empty pick in one run.
            r.put("pkId", 2);
            r.put("events", JSON.parseArray("[[\"closed\",\"angenticon\",{}]]"));
        });
        assertFalse(out.contains("control number"), out);
        assertFalse(out.contains("angenticonurl="), out);
    }
}
