/*
 * Exercises the trip request list's book, refresh-orders and push buttons through the stored
 * scenario. The default run selects one approved request and checks each button's form or supplier
 * output. The book helper turns on the request-required reservation setting and selects a given
 * id. The other tests empty the selection, mark the request as a loan, or make every supplier a
 * trial for another organization, to reach each refusal.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class TripReqBillBookListTest {

    @Test
    void bookRefreshAndPushWorkForOneApprovedRequest() {
        String out = HostRuns.run("trip_reqbill_book");
        assertTrue(out.contains("show form: er_bookchoose ADDNEW {applyBillId=501}"), out);
        assertTrue(out.contains("show form: er_externalsystem ADDNEW {isPC=true, dotneedreqbill=true, key=ctrip, employeeNumber=E007}"), out);
        assertTrue(out.contains("success: 已更新商旅订单数据。"), out);
        assertTrue(out.contains("insert er_planebill #100001"), out);
        // The push writes a log row with the trace id, the request's bill number and status B.
        assertTrue(out.contains("insert er_trip_log #100002 [id=100002, traceid=trace-77, server=DIDI, function=出差申请单, billno=SQ-001, status=B"), out);
        // The push summary names the supplier that succeeded and the one that failed.
        assertTrue(out.contains("tip: 申请单同步完成，XIECHENG同步成功，DIDI同步失败。"), out);
        // No call goes to the third supplier.
        assertFalse(out.contains("call GAODE"), out);
    }

    @Test
    void whenARequestIsNeededOnlyAnApprovedOneBooksAndItsTripsGoToThePage() {
        // The helper gives the stored request a new id, so 502 no longer matches it and the
        // approval tip is shown without opening any form.
        String unapproved = book(502, "[[\"itemClick\", \"book\"]]");
        assertTrue(unapproved.contains("tip: 出差申请单状态为审批通过才可以预订。"), unapproved);
        assertFalse(unapproved.contains("show form"), unapproved);
        // ids as the platform hands them back, long
        String approved = book(5000000001L, "[[\"itemClick\", \"book\"], [\"closed\", \"er_bookchoose\", {\"key\": \"ctrip\", \"billId\": 5000000001}]]");
        assertTrue(approved.contains("show form: er_bookchoose ADDNEW {billId=5000000001}"), approved);
        // the request has no trip
        assertTrue(approved.contains("error: 出差申请单行程信息错误。"), approved);
    }

    private static String book(long billId, String events) {
        return HostRuns.run("trip_reqbill_book", r -> {
            // Setting 2 makes booking require an approved request.
            r.put("sysparams", new JSONObject().fluentPut("er.tripreservecontroltype", "2"));
            // The id is above the int range, so it must travel as a long from the selection to the
            // booking form.
            r.getJSONObject("db").getJSONArray("er_tripreqbill").getJSONObject(0).put("id", 5000000001L);
            r.put("selected", new JSONObject().fluentPut("billlistap", JSONArray.parseArray("[" + billId + "]")));
            r.put("events", JSONArray.parseArray(events));
        });
    }

    @Test
    void refreshAndPushNeedOneNonLoanRequest() {
        String none = HostRuns.run("trip_reqbill_book", r -> {
            r.put("selected", new JSONObject().fluentPut("billlistap", new JSONArray()));
            r.put("events", JSONArray.parseArray("[[\"itemClick\", \"refreshorderbill\"], [\"itemClick\", \"pushapplybill\"]]"));
        });
        assertTrue(none.contains("tip: 请选择出差申请单。"), none);
        // Push needs exactly one selected request, and each button shows its own tip when none is
        // selected.
        assertTrue(none.contains("tip: 请选择需要手动同步的申请单（仅支持单选）。"), none);
        String loan = HostRuns.run("trip_reqbill_book", r -> {
            r.getJSONObject("db").getJSONArray("er_tripreqbill").getJSONObject(0).put("isloan", true);
            r.put("events", JSONArray.parseArray("[[\"itemClick\", \"refreshorderbill\"], [\"itemClick\", \"pushapplybill\"]]"));
        });
        assertTrue(loan.contains("tip: 不支持选择“出差申请单（借）”更新订单信息，请重新选择。"), loan);
        assertTrue(loan.contains("tip: 不支持同步“出差申请单（借）”，请重新选择。"), loan);
        // Neither button calls a supplier for a loan request.
        assertFalse(loan.contains("call "), loan);
    }

    @Test
    void withOnlyTrialSuppliersElsewhereBookingIsNotOpen() {
        String out = HostRuns.run("trip_reqbill_book", r -> {
            for (Object info : r.getJSONObject("db").getJSONArray("er_biz_info")) {
                ((JSONObject) info).fluentPut("istrial", true).put("trialorg", 200);
            }
            r.put("events", JSONArray.parseArray("[[\"itemClick\", \"book\"]]"));
        });
        assertTrue(out.contains("message: 暂未开通商旅预订试点功能，敬请期待。"), out);
        assertFalse(out.contains("show form"), out);
    }
}
