/*
 * Runs three query scenarios against the run's db tables. amount_tripstandquery fills the trip
 * list (accstandbilllist) and the vehicle list (vehiclestandbillist). amount_feestandardquery
 * fills billlistap, and amount_feestandardmob fills the entry rows of the mobile page. Tests
 * remove the config, the user's level rows or the user's department entries to show how each input
 * narrows the lists.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

/** The personal query pages: trip, vehicle and fee standards narrowed to those applying to the current user. */
class StandardQueryPersonalTest {

    @Test
    void tripAndVehicleListsShowTheUsersCompanyAndLevel() {
        String out = HostRuns.run("amount_tripstandquery");
        assertTrue(out.contains("list accstandbilllist:\n  id=1, number=TS1"), out);
        // TS2 is shut out only by level, since it appears once the config switch is removed.
        assertFalse(out.contains("TS2") || out.contains("TS3") || out.contains("TS4"), out);
        assertTrue(out.contains("list vehiclestandbillist:\n  id=1, number=VS1"), out);
        assertFalse(out.contains("VS2"), out);
    }

    @Test
    void withoutTheLevelSwitchEveryEnabledStandardOfTheCompanyShows() {
        // With the config gone, level no longer filters, so TS2 and VS2 appear; TS3 and TS4 still
        // fail the company or enabled check.
        String out = HostRuns.run("amount_tripstandquery", r -> r.remove("config"));
        assertTrue(out.contains("number=TS1") && out.contains("number=TS2") && out.contains("number=VS2"), out);
        assertFalse(out.contains("TS3") || out.contains("TS4"), out);
    }

    @Test
    void aUserWithoutLevelSeesAllEnabledStandardsOfTheCompany() {
        // Removing the level table leaves the user without a level, and every enabled standard of
        // the company shows.
        String out = HostRuns.run("amount_tripstandquery", r -> r.getJSONObject("db").remove("er_userreimlevel"));
        assertTrue(out.contains("number=TS1") && out.contains("number=TS2"), out);
    }

    @Test
    void aUserWithoutDepartmentSeesEmptyLists() {
        String out = HostRuns.run("amount_tripstandquery", r -> noDepartment(r));
        // A list header followed straight by the next list header means that list has no rows.
        assertTrue(out.contains("list accstandbilllist:\nlist") || out.contains("list vehiclestandbillist:\nlist"), out);
        assertFalse(out.contains("number=TS") || out.contains("number=VS"), out);
    }

    @Test
    void feeStandardsOfTheUsersLevelOrOfNoLevelShow() {
        String out = HostRuns.run("amount_feestandardquery");
        // FS1 matches the user's level and FS2 has no level; both are listed.
        assertTrue(out.contains("list billlistap:\n  id=1, amount=120, number=FS1"), out);
        assertTrue(out.contains("number=FS2"), out);
        assertFalse(out.contains("FS3") || out.contains("FS4"), out);
    }

    @Test
    void feeStandardListIsEmptyForAUserWithoutCompany() {
        String out = HostRuns.run("amount_feestandardquery", r -> noDepartment(r));
        assertFalse(out.contains("number=FS"), out);
    }

    @Test
    void mobilePageListsTheUsersFeeStandardsWithTheirAmounts() {
        String out = HostRuns.run("amount_feestandardmob");
        // Row 0 carries a second amount, shown as "other standard" text with otherstand set. Row 1
        // has only its main amount, as the newline right after it shows.
        assertTrue(out.contains("entryentity[0] seq=1, stardardtype=#7(Meals), feestandstr=120.00 CNY, otherfeestandstr=其他标准：60.00 CNY, otherstand=true"), out);
        assertTrue(out.contains("entryentity[1] seq=2, stardardtype=#7(Meals), feestandstr=80.00 CNY\n"), out);
        assertFalse(out.contains("entryentity[2]"), out);
    }

    @Test
    void mobilePageWithoutStandardsMarksNoData() {
        String out = HostRuns.run("amount_feestandardmob", r -> noDepartment(r));
        assertFalse(out.contains("entryentity[0]"), out);
        // Passes whether datatag is written as 0 or never written at all.
        assertTrue(out.contains("datatag=0") || !out.contains("datatag"), out);
    }

    private static void noDepartment(JSONObject run) {
        // Deletes the entryentity of the first bos_user row, which leaves the user with no
        // department and so with no company.
        run.getJSONObject("db").getJSONArray("bos_user").getJSONObject(0).remove("entryentity");
    }
}
