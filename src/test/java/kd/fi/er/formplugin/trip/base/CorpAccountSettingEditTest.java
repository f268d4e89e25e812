/*
 * Tests sub-account generation on the corporate account setting form. Selected rows are sent to
 * the configured supplier's CorpAccount_Create, and the message counts successes and failures per
 * row. The setting is then inserted. Assertions also check row edits and the must-input mark on
 * the sub-account field in use.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class CorpAccountSettingEditTest {

    @Test
    void chosenRowsGetTheirSubAccountsAndTheSettingIsSaved() {
        String out = HostRuns.run("trip_corpaccount");
        assertTrue(out.contains("call XIECHENG CorpAccount_Create {mainaccountname=ACME, subaccountname=hanmei}"), out);
        // The message reports one success and one failure; row 2 fails because a main or
        // sub-account name is empty.
        assertTrue(out.contains("message: 子账户生成完成：成功1条，失败1条。第2行：主账户名或子账户名为空。"), out);
        assertTrue(out.contains("insert er_corpaccountsetting #100001"), out);
        // the added row took the main account above it; editing row 1 cleared its generation time
        assertTrue(out.contains("entryentity[2] id=900000003, seq=3, generatetimestr=2026"), out);
        // Row 0 keeps its names with no generatetimestr; the row at index 2 still carries one.
        assertTrue(out.contains("entryentity[0] id=900000001, seq=1, subaccountname=li.lei, mainaccountname=ACME\n"), out);
        assertTrue(out.contains("control subaccountname: {mustInput=true}"), out);
    }

    @Test
    void generatingWithoutAChosenRowIsRefused() {
        // Removing event index 3, the row selection, gives a tip, cancels save_subaccount, and
        // makes no call or insert.
        String out = HostRuns.run("trip_corpaccount", r -> r.getJSONArray("events").remove(3));
        assertTrue(out.contains("tip: 请选择至少一条主/子账户信息。"), out);
        assertTrue(out.contains("operation save_subaccount cancelled"), out);
        assertFalse(out.contains("call ") || out.contains("insert"), out);
    }

    @Test
    void aRefusingSupplierIsReportedPerRowAndTripBizUsesItsOwnSubAccount() {
        String out = HostRuns.run("trip_corpaccount", r -> {
            // Points params.server at another server code and makes its CorpAccount_Create answer
            // fail with "account exists". Event 1 now edits tripbizsubaccountname. Row 3 then
            // fails with that message, so the count becomes zero successes and two failures, and
            // the must-input mark moves to that field.
            r.getJSONObject("params").put("server", "TripBiz");
            r.getJSONObject("db").put("supplier_server", JSONArray.parseArray("[{\"server\": \"TripBiz\", \"api\": "
                    + "\"CorpAccount_Create\", \"response\": {\"success\": false, \"message\": \"account exists\"}}]"));
            r.getJSONArray("events").getJSONArray(1).set(1, "tripbizsubaccountname");
        });
        assertTrue(out.contains("call TripBiz CorpAccount_Create {mainaccountname=ACME, subaccountname=hanmei}"), out);
        assertTrue(out.contains("成功0条，失败2条。第2行：主账户名或子账户名为空。第3行：account exists"), out);
        assertTrue(out.contains("control tripbizsubaccountname: {mustInput=true}"), out);
    }
}
