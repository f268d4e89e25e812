/*
 * Runs "ai_autoreimburse_setting" unchanged and checks that, without the feature-group licence,
 * opening is refused before any form shows or any data prints.
 */
package kd.fi.er.formplugin.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ErAIAutoReimburseSettingTest {

    @Test
    void theSettingDoesNotOpenWithoutTheAiLicence() {
        String out = HostRuns.run("ai_autoreimburse_setting");
        assertTrue(out.contains("open refused: No licence for feature group"), out);
        assertFalse(out.contains("show form"), out);
        assertFalse(out.contains("== data"), out);
    }
}
