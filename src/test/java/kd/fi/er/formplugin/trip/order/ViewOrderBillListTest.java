/*
 * Drives the view-orders button of "trip_view_orders". With exactly one reimbursement bill
 * selected, it opens er_travel_up_order in view mode with the bill's written-off request numbers
 * and its orders grouped by form. Any other selection count only shows a tip, and the button is
 * hidden once the supplier record is disabled.
 */
package kd.fi.er.formplugin.trip.order;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class ViewOrderBillListTest {

    @Test
    void viewOrdersShowsTheWrittenOffRequestsAndTheOrdersByForm() {
        String out = HostRuns.run("trip_view_orders");
        assertTrue(out.contains("show form: er_travel_up_order ADDNEW {existOrderNums={er_hotelbill=[H-2001], "
                + "er_planebill=[P-1001, P-1002]}, opttype=view, entityId=er_tripreimbursebill, billnos=[SQ-001]}"), out);
    }

    @Test
    void noneOrTwoSelectedBillsAreRefused() {
        for (String selected : new String[]{"[]", "[301, 302]"}) {
            // Both the empty selection and the two-bill selection must show the same
            // single-selection tip and open no form.
            String out = HostRuns.run("trip_view_orders", r -> r.put("listSelected", JSONArray.parseArray(selected)));
            assertTrue(out.contains("tip: 请仅选择一条数据进行查看。"), out);
            assertFalse(out.contains("show form"), out);
        }
    }

    @Test
    void withoutAnEnabledSupplierTheButtonIsHidden() {
        // Setting enable to "0" on the first er_biz_info record is enough to hide bar_vieworder.
        String out = HostRuns.run("trip_view_orders", r -> r.getJSONObject("db").getJSONArray("er_biz_info")
                .getJSONObject(0).put("enable", "0"));
        assertTrue(out.contains("control bar_vieworder: {visible=false}"), out);
    }
}
