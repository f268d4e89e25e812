/*
 * Opens the mobile add-new dialog through HostRuns scenarios and checks the forms it shows and the
 * menus it hides or shows. Tests edit the user's company rows, the scripted close events and the
 * language. The expected output strings fix both the order of the shown forms and the form
 * parameters.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class HomeAddNewDialogPluginTest {

    @Test
    void shortcutsOpenTheirFormsAndAChangedCompanyReopensItsForm() {
        String out = HostRuns.run("mobile_homeaddnew");
        // Trip request opens with isloan=true. Closing the card form with a changed company
        // reopens it with userInfo for company 200, dept 210 and old company 100, and then the
        // dialog closes.
        assertTrue(out.contains("show form: er_tripreqbill_mob ADDNEW {checkRightAppId=tra, isloan=true, appId=tra}\n"
                + "show form: er_tripreim_grid_mb ADDNEW {checkRightAppId=tra, appId=tra}\n"
                + "show form: er_tripreimbursebill_mob ADDNEW {userInfo={\"companyId\":200,\"deptId\":210,\"oldCompanyId\":100,\"userId\":1}, "
                + "checkRightAppId=tra, appId=tra}\nclosed\n"), out);
        // The reimbursement item is hidden while the robot and grid items are shown.
        assertTrue(out.contains("control mbmenuitem_reimbursement: {visible=false}\ncontrol mbmenuitem_yunrobot: {visible=true}\n"
                + "control menu_tripreim_grid: {visible=true}\n"), out);
    }

    @Test
    void userWithoutCompanyGetsNoRobotAndTheMetadataMenus() {
        String out = HostRuns.run("mobile_homeaddnew", r -> {
            // Without the user's entryentity rows and with no events, the robot is hidden just
            // before the data section and the grid menu is never printed.
            r.getJSONObject("db").getJSONArray("bos_user").getJSONObject(0).remove("entryentity");
            r.remove("events");
        });
        assertTrue(out.contains("control mbmenuitem_yunrobot: {visible=false}\n== data"), out);
        assertFalse(out.contains("control menu_tripreim_grid"), out);
    }

    @Test
    void companyWithoutSettingReopensTheCardForm() {
        // The first close carries a typed UserCurrentDeptInfo for company 300; the second carries
        // a plain map without @class.
        String out = HostRuns.run("mobile_homeaddnew", r -> r.put("events", JSON.parseArray(
                "[[\"closed\", \"er_tripreimbursebill_mob\", {\"@class\": \"kd.fi.er.common.model.UserCurrentDeptInfo\", \"userId\": 1, \"companyId\": 300}],"
                + "[\"closed\", \"er_tripreimbursebill_mob\", {\"userId\": 1}]]")));
        // Only the company 300 reopen appears between the view header and the first control line.
        assertTrue(out.contains("== view er_addnew_dialog\nshow form: er_tripreimbursebill_mob ADDNEW {userInfo={\"companyId\":300,\"userId\":1}, "
                + "checkRightAppId=tra, appId=tra}\ncontrol"), out);
    }

    @Test
    void otherLanguagesSwapTheLoanIconAndTheRobotOpens() {
        String out = HostRuns.run("mobile_homeaddnew", r -> {
            // Under en_US the loan icon switches to its _l image, and clicking the robot item
            // opens ai_robot.
            r.put("lang", "en_US");
            r.put("events", JSON.parseArray("[[\"click\", \"mbmenuitem_yunrobot\"]]"));
        });
        assertTrue(out.contains("control mbmenuitem_loanbill: {imageKey=/icons/mobile/shortcut_entrance/icon_loan_for_business_80_80_l.png}"), out);
        assertTrue(out.contains("show form: ai_robot"), out);
    }
}
