/*
 * Opens mobile service pages through HostRuns scenarios and counts the printed controls. The
 * indexservice param picks the provider, and the count of hidden controls shows which panels stay.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class MobileServicePagesTest {

    /**
     * Counts printed lines ending in {visible=false}, meaning controls set hidden.
     */
    private static long hidden(String out) {
        return java.util.Arrays.stream(out.split("\n")).filter(l -> l.endsWith("{visible=false}")).count();
    }

    @Test
    void didiKeepsOnlyItsPanel() {
        String out = HostRuns.run("service_didi");
        // For didi, 11 controls are hidden and its own panel is never printed.
        assertEquals(11, hidden(out));
        assertFalse(out.contains("control panelfordidi"));
    }

    @Test
    void tongchengKeepsTheDtgPanel() {
        // For tongcheng, also 11 are hidden and the dtg panel is not printed.
        String out = HostRuns.run("service_didi", r -> r.getJSONObject("params").put("indexservice", "tongcheng"));
        assertEquals(11, hidden(out));
        assertFalse(out.contains("control panelfordtg"));
    }

    @Test
    void unknownServiceHidesNothing() {
        // An indexservice value no branch knows hides nothing.
        String out = HostRuns.run("service_didi", r -> r.getJSONObject("params").put("indexservice", "hangzhou"));
        assertEquals(0, hidden(out));
    }

    @Test
    void helpPageFillsEveryAnswer() {
        String out = HostRuns.run("helpfeedback");
        // Exactly four html_ controls get the #999999 grey answer styling.
        assertEquals(4, java.util.Arrays.stream(out.split("\n")).filter(l -> l.startsWith("control html_") && l.contains("color: #999999")).count());
    }
}
