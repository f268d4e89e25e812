/*
 * Opens forms and lists through license scenarios and checks the printed refusal. Across the
 * tests, removing sysparams or services, or setting the service's control model, decides which
 * check runs. One check refuses by form and app; the other refuses by feature group.
 */
package kd.fi.er.formplugin.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class LicenseCheckTest {

    @Test
    void tripFormInKitModeIsRefusedForItsBillAndApp() {
        String out = HostRuns.run("triplicense_kit");
        // In kit mode the refusal names the form er_triphome and app 555.
        assertTrue(out.contains("open refused: No licence for er_triphome of app 555."), out);
    }

    @Test
    void tripFormOutsideXkModeChecksTheTripGroup() {
        // Without sysparams the trip form is checked against feature group ESC_TRAIS.
        String out = HostRuns.run("triplicense_kit", r -> r.remove("sysparams"));
        assertTrue(out.contains("open refused: No licence for feature group ESC_TRAIS."), out);
    }

    @Test
    void tripFormInModuleModeChecksTheTripGroup() {
        // A license control model of "module" also leads to the group check.
        String out = HostRuns.run("triplicense_kit", r -> r.getJSONObject("services")
                .put("sys.xkbase.ILicenseService.getLicenseControlModel", "module"));
        assertTrue(out.contains("open refused: No licence for feature group ESC_TRAIS."), out);
    }

    @Test
    void tripFormWithAnUnknownModelIsStillRefused() {
        // With no services answering, the open is still refused, with the message printed as null.
        String out = HostRuns.run("triplicense_kit", r -> r.remove("services"));
        assertTrue(out.contains("open refused: null"), out);
    }

    @Test
    void groupCheckOutsideXkModeRefusesTheList() {
        String out = HostRuns.run("grouplicense");
        // Outside xk mode the group check runs with no group, so the refusal names group null and
        // the list is not printed.
        assertTrue(out.contains("open refused: No licence for feature group null."), out);
        assertFalse(out.contains("== list"));
    }

    @Test
    void groupCheckInXkModeWithoutAGroupOpensTheList() {
        // With xkmode "true" and no group, the list opens and prints its row.
        String out = HostRuns.run("grouplicense", r -> r.put("sysparams", com.alibaba.fastjson.JSON.parseObject("{\"xkmode\":\"true\"}")));
        assertFalse(out.contains("open refused"), out);
        assertTrue(out.contains("id=1, number=FY01, name=Taxi"), out);
    }
}
