/*
 * Runs "ai_permission" and checks that the workbench list is refused with the module-licence
 * message and that menu WB01 never prints.
 */
package kd.fi.er.formplugin.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ErAICheckPermissionTest {

    @Test
    void workbenchListIsRefusedWithoutTheAiExpenseGroup() {
        String out = HostRuns.run("ai_permission");
        assertTrue(out.contains("open refused: 没有“智能报销特性”模块许可，请联系管理员。"), out);
        assertFalse(out.contains("WB01"), out);
    }
}
