/*
 * Opens the my-travel-standard page and checks the labels and list it fills from the user's level.
 * These are the seat and hotel standards, a fallback text where no standard is set, and a
 * high-season flag driven by sysparams. The user id in the run's JSON picks each case.
 */
package kd.fi.er.formplugin.daily;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ErMyTripStandardTest {

    @Test
    void showsTheSeatsAndHotelsOfTheUsersLevel() {
        String out = HostRuns.run("daily_mytripstandard");
        // Several seats are joined with "、 ", and a travel mode without a standard shows the
        // fallback text.
        assertTrue(out.contains("control lab_planestd: {text=Economy、 Business}"), out);
        assertTrue(out.contains("control lab_trainstd: {text=Second class}"), out);
        assertTrue(out.contains("control lab_shipstd: {text=暂未设置标准}"), out);
        assertTrue(out.contains("list billlistap:\n  id=1, number=TS1"), out);
        assertTrue(out.contains("  id=2, number=TS2"), out);
        // TS3 is not listed for this user's level.
        assertFalse(out.contains("number=TS3"), out);
        assertTrue(out.contains("highseasontripstd=true"), out);
    }

    @Test
    void userWithoutLevelSeesNoStandards() {
        String out = HostRuns.run("daily_mytripstandard", r -> r.getJSONObject("user").put("id", 2));
        assertTrue(out.contains("control lab_planestd: {text=暂未设置标准}"), out);
        assertFalse(out.contains("number=TS"), out);
    }

    @Test
    void userWithoutCompanyCannotOpenIt() {
        // User 9 has no company, so opening the page is refused.
        String out = HostRuns.run("daily_mytripstandard", r -> r.getJSONObject("user").put("id", 9));
        assertTrue(out.contains("open refused: 申请人公司为空，请联系管理员设置。"), out);
    }

    @Test
    void seasonOffIsShownAsOff() {
        // Dropping sysparams turns the season flag off but leaves the seat labels in place.
        String out = HostRuns.run("daily_mytripstandard", r -> r.remove("sysparams"));
        assertFalse(out.contains("highseasontripstd=true"), out);
        assertTrue(out.contains("control lab_trainstd: {text=Second class}"), out);
    }
}
