/*
 * Runs the mobile_orglistselect scenario through HostRuns and checks the printed log for the
 * listed org rows and for the org id returned when a row is tapped. Each row shows the org name, a
 * slash, then the company name.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class OrgListSelectMobPluginTest {

    @Test
    void listsTheApplierPositionsAndReturnsTheTappedOrg() {
        String out = HostRuns.run("mobile_orglistselect");
        assertTrue(out.contains("orgentity[0] seq=1, orgname=North Sales / North Co, orgid=110"), out);
        assertTrue(out.contains("returned: {orgId=200}\nclosed"), out);
    }

    @Test
    void orgWithoutCompanyKeepsAnEmptyCompanyName() {
        String out = HostRuns.run("mobile_orglistselect");
        assertTrue(out.contains("orgname=Loose Team / , orgid=200"), out);
    }

    @Test
    void withoutApplierTheCurrentUserPositionsAreListed() {
        // Removing params takes away the applier, so the current user's positions are listed, and
        // only a single row is expected.
        String out = HostRuns.run("mobile_orglistselect", r -> r.remove("params"));
        assertTrue(out.contains("orgentity[0] seq=1, orgname=North Co / North Co, orgid=100"), out);
        assertTrue(!out.contains("orgentity[1]"), out);
    }
}
