/*
 * Checks how opening the base_permission form is refused under different licence set-ups, each
 * made by editing one part of the scenario's JSON. The default kit mode checks er_receptionbill
 * and its app 556, and the run never reaches the list. Without the bos_devportal_bizapp table the
 * app is null. The "module" control model checks feature group ESC_ENT. Without system parameters
 * the form's own Chinese message is shown. Without any services the model is unknown and the
 * refusal text is null.
 */
package kd.fi.er.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ErCheckPermissionTest {

    @Test
    void receptionListInKitModeChecksTheBillBehindTheListAndItsApp() {
        String out = HostRuns.run("base_permission");
        assertTrue(out.contains("open refused: No licence for er_receptionbill of app 556."), out);
        // A refused open must stop before the list section is printed.
        assertFalse(out.contains("== list"), out);
    }

    @Test
    void anAppNumberMissingFromTheStoreIsCheckedWithoutAnApp() {
        // Removing the app table leaves the app number unresolved, and the check still runs with
        // app null.
        String out = HostRuns.run("base_permission", r -> r.getJSONObject("db").remove("bos_devportal_bizapp"));
        assertTrue(out.contains("open refused: No licence for er_receptionbill of app null."), out);
    }

    @Test
    void moduleModeChecksTheEntertainmentGroup() {
        String out = HostRuns.run("base_permission", r -> r.getJSONObject("services")
                .put("sys.xkbase.ILicenseService.getLicenseControlModel", "module"));
        assertTrue(out.contains("open refused: No licence for feature group ESC_ENT."), out);
    }

    @Test
    void outsideXkModeTheGroupRefusalShowsTheFormsOwnMessage() {
        String out = HostRuns.run("base_permission", r -> r.remove("sysparams"));
        assertTrue(out.contains("open refused: 没有央国企招待/会议费管理分组许可，请联系管理员。"), out);
    }

    @Test
    void anUnknownControlModelStillRefuses() {
        String out = HostRuns.run("base_permission", r -> r.remove("services"));
        // With every service removed no control model is known; the open is still refused, with a
        // null message.
        assertTrue(out.contains("open refused: null"), out);
    }
}
