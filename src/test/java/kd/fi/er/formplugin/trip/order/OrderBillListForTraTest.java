/*
 * Drives the order list of "trip_order_list". Placeholder rows stay hidden, and the updatebillno
 * operation opens a dialog whose result leads to a success message and a refresh. Linked request
 * and reimbursement bills open by primary key. The ids put in listSelected decide whether the
 * update is refused, and db edits test how the request form is looked up.
 */
package kd.fi.er.formplugin.trip.order;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class OrderBillListForTraTest {

    @Test
    void listHidesPlaceholdersUpdatesTheBillNumberAndOpensLinkedBills() {
        String out = HostRuns.run("trip_order_list");
        assertFalse(out.contains("P-0999"), out);
        // Bill 3 is a plane order whose current request number is SQ-001, and the dialog receives
        // its type, id and that number.
        assertTrue(out.contains("show form: er_update_billno ADDNEW {billtype=er_planebill, billid=3, oabillnum=SQ-001}"), out);
        assertTrue(out.contains("success: 修改成功。\noperation refresh done"), out);
        assertTrue(out.contains("show form: er_tripreqbill VIEW pk 501"), out);
        assertTrue(out.contains("show form: er_tripreimbill_grid VIEW pk 301"), out);
    }

    @Test
    void updateIsRefusedForNoneManyBrokenOrReimbursedRows() {
        // Each call builds a fresh run with only the updatebillno operation. The selection picks
        // the refusal: no row, two rows, row 1 whose data is reported as wrong, or row 2 which is
        // already reimbursed.
        assertTrue(update("[]").contains("message: 请选择一行数据。"));
        assertTrue(update("[2, 3]").contains("message: 不支持批量操作，请重新选择数据。"));
        assertTrue(update("[1]").contains("tip: 所选数据有误，请检查数据。"));
        assertTrue(update("[2]").contains("tip: 订单已携带到报销单中报销，不允许修改。"));
        assertFalse(update("[2]").contains("show form"));
    }

    /**
     * Runs the list scenario with the given JSON array of selected ids and a single updatebillno
     * event, and returns the transcript.
     */
    private static String update(String selected) {
        return HostRuns.run("trip_order_list", r -> {
            r.put("listSelected", JSONArray.parseArray(selected));
            r.put("events", JSONArray.parseArray("[[\"operate\", \"updatebillno\"]]"));
        });
    }

    @Test
    void aFailedUpdateIsReportedAndNothingIsRefreshed() {
        // Setting the third element of the second event to a result of "false" makes the update
        // report failure and skip the refresh.
        String out = HostRuns.run("trip_order_list", r -> r.getJSONArray("events").getJSONArray(1).set(2, new JSONObject()
                .fluentPut("result", "false")));
        assertTrue(out.contains("error: 修改失败。"), out);
        assertFalse(out.contains("operation refresh"), out);
    }

    @Test
    void theRequestIsLookedUpAlongTheFallbackFormsAndAMissingBillOpensNothing() {
        String out = HostRuns.run("trip_order_list", r -> {
            JSONObject db = r.getJSONObject("db");
            // Blanking the second plane order's oabillformid and emptying er_tripreqbill pushes
            // the lookup on to er_tripreqbill_inter, where SQ-001 has id 601. With no
            // reimbursement bills, no other form opens.
            db.getJSONArray("er_planebill").getJSONObject(1).put("oabillformid", "");
            db.put("er_tripreqbill", new JSONArray());
            db.put("er_tripreqbill_inter", JSONArray.parseArray("[{\"id\": 601, \"billno\": \"SQ-001\"}]"));
            db.put("er_tripreimbursebill", new JSONArray());
        });
        assertTrue(out.contains("show form: er_tripreqbill_inter VIEW pk 601"), out);
        assertFalse(out.contains("er_tripreimbill_grid") || out.contains("open row"), out);
    }
}
