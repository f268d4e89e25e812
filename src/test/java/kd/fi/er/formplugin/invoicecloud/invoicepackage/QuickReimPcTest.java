/*
 * Tests the quick reimbursement PC dialog. It loads the user's header (applier, department,
 * company, currency, position) and shows the company's business item buttons. The user can search,
 * expand the list with more, pick one item and press next. Next opens the item's bill form with
 * the header passed as quickreim_* params. Button labels show the id and the name: a name longer
 * than seven characters is cut to seven and followed by "...", so Hotel stay becomes "Hotel s...",
 * while Postage, exactly seven, stays whole.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class QuickReimPcTest {

    /**
     * The panel expected at open: the first eight enabled items of the company, in this order. Two
     * tests share it.
     */
    private static final String FIRST_EIGHT = "control bizitempanel: {controls=[102(Hotel s...), 101(Taxi fa...), "
            + "103(Train t...), 104(Flight ...), 105(Office ...), 106(Meals), 107(Telepho...), 108(Postage)]}";

    @Test
    void searchingPickingAndNextOpenTheItemsBillWithTheHeader() {
        String out = HostRuns.run("quickreim_pc");
        // The default events leave a two-item search result on the panel and end by opening the
        // bill for the taxi item.
        assertTrue(out.contains("control bizitempanel: {controls=[103(Train t...), 104(Flight ...)]}"), out);
        assertTrue(out.contains("control search: {visible=true}"), out);
        assertTrue(out.contains("show form: er_dailyreimbursebill ADDNEW {"), out);
        assertTrue(out.contains("bizitem=BI-TAXI"), out);
        assertTrue(out.contains("PACKAGE_SIGN=ImportInvoiceForDailyReimPCWithoutMergePlugin"), out);
        assertTrue(out.contains("package_clickKey=importinvoice"), out);
        // The header ids pass as params: company 10, department 11, currency 1.
        assertTrue(out.contains("quickreim_costcompany=10"), out);
        assertTrue(out.contains("quickreim_costdept=11"), out);
        assertTrue(out.contains("quickreim_currency=1"), out);
        assertTrue(out.contains("quickreim_applierpositionstr=Accountant"), out);
    }

    @Test
    void theFormStartsWithTheUsersHeaderAndTheFirstEightEnabledItemsOfItsCompany() {
        // With no events the form shows its opening state: eight items, more visible, search
        // hidden, and header fields filled for applier #7.
        String out = HostRuns.run("quickreim_pc", r -> r.put("events", new JSONArray()));
        assertTrue(out.contains(FIRST_EIGHT), out);
        assertFalse(out.contains("109("), out);
        assertTrue(out.contains("control more: {visible=true}"), out);
        assertTrue(out.contains("control search: {visible=false}"), out);
        assertTrue(out.contains("control applierv: {text=Li Lei}"), out);
        assertTrue(out.contains("control orgv: {text=Finance dept}"), out);
        assertTrue(out.contains("control creditlevel: {text=AA}"), out);
        assertTrue(out.contains("applierpositionstr=Accountant, applier=#7(Li Lei), costdept=#11(Finance dept), org=#11(Finance dept), "
                + "costcompany=#10(Shenzhen Co), company=#10(Shenzhen Co), tel=13800000007, currency=#1(Renminbi)"), out);
    }

    @Test
    void moreShowsEveryItemButThoseOfOtherGroupsCompaniesOrDisabled() {
        // More lists items up to 109, and items 110 to 112 stay hidden.
        String out = HostRuns.run("quickreim_pc", r -> r.put("events", JSONArray.parseArray("[[\"click\", \"more\"]]")));
        assertTrue(out.contains("108(Postage), 109(Trainin...)]}"), out);
        assertFalse(out.contains("110("), out);
        assertFalse(out.contains("111("), out);
        assertFalse(out.contains("112("), out);
    }

    @Test
    void theApplyGroupOffersOnlyItsItemsAndNoMoreButton() {
        String out = HostRuns.run("quickreim_pc", r -> {
            // The er_dailyapplybill group shows only item 110 and hides more.
            r.put("params", JSONObject.parseObject("{\"group\": \"er_dailyapplybill\"}"));
            r.put("events", new JSONArray());
        });
        assertTrue(out.contains("control bizitempanel: {controls=[110(Trip re...)]}"), out);
        assertTrue(out.contains("control more: {visible=false}"), out);
    }

    @Test
    void nextNeedsAPickedItemAndAUserWithoutCompanyIsTold() {
        String out = HostRuns.run("quickreim_pc", r -> {
            // User 9 gets two tips at open, one for no cost company and one for no applier
            // company. Next with no picked item adds a third tip and opens no form.
            r.getJSONObject("user").put("id", 9);
            r.put("events", JSONArray.parseArray("[[\"itemClick\", \"next\"]]"));
        });
        assertTrue(out.contains("tip: 当前公司未找到可用的费用承担公司，请切换公司。\ntip: 未找到申请人公司，请检查。\ntip: 请选择业务事项。"), out);
        assertFalse(out.contains("show form"), out);
    }

    @Test
    void anotherApplierTakesTheDialogsDepartmentAndOnlyOneItemLooksPicked() {
        String out = HostRuns.run("quickreim_pc", r -> {
            // Adds user #8 and returns them from the change-applier dialog with department 11,
            // company 10, position Clerk and tel 139. Clicking 102, then 101 twice, leaves only
            // 101 highlighted and resets 102's borders to empty. The credit level is hidden for
            // the new applier, and the panel still shows the first eight items.
            r.getJSONObject("db").getJSONArray("bos_user").add(JSONObject.parseObject("{\"id\": 8, \"number\": \"hanmei\", "
                    + "\"name\": \"Han Mei\", \"entryentity\": [{\"dpt\": 11, \"ispartjob\": false}]}"));
            r.put("events", JSONArray.parseArray("[[\"closed\", \"er_changeapplier\", {\"deptId\": 11, \"newCompanyId\": 10, "
                    + "\"consignorId\": 8, \"newPositionStr\": \"Clerk\", \"newtel\": \"139\"}], "
                    + "[\"click\", \"102\"], [\"click\", \"101\"], [\"click\", \"101\"]]"));
        });
        assertTrue(out.contains("control applierv: {text=Han Mei}"), out);
        assertTrue(out.contains("control creditlevel: {text=AA, visible=false}"), out);
        assertTrue(out.contains("applierpositionstr=Clerk, applier=#8(Han Mei)"), out);
        assertTrue(out.contains("tel=139"), out);
        assertTrue(out.contains("control 101: {s={b={r=1px_solid_themeColor"), out);
        assertTrue(out.contains("control 102: {s={b={r=, b=, t=, l=}}}"), out);
        assertTrue(out.contains(FIRST_EIGHT), out);
    }
}
