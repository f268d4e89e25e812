/*
 * Tests refreshing trip cities from the enabled suppliers and the once-at-a-time full pull. A
 * refresh updates or inserts er_tripcity records, links administrative divisions, and reports
 * success. The full pull is guarded by an onExecuteKey entry in the er app cache: the pull runs
 * only when no key is set, and the key is gone afterwards.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ErTripCityListTest {

    @Test
    void refreshPullsBothSuppliersAndLinksDivisions() {
        String out = HostRuns.run("trip_city_refresh");
        // City 5 is updated with division 440300, and new cities from both suppliers get ids from
        // 100001 on.
        assertTrue(out.contains("update er_tripcity #5 [country=, admindivision=440300]"), out);
        assertTrue(out.contains("insert er_tripcity #100001 [id=100001, number=SHA, server=XIECHENG"), out);
        assertTrue(out.contains("insert er_tripcity #100002 [id=100002, number=21, server=DIDI"), out);
        assertFalse(out.contains("No code"), out);
        assertTrue(out.contains("success: 商旅城市信息已更新完成。"), out);
        assertTrue(out.contains("control getctripcitybychina: {visible=false}"), out);
    }

    @Test
    void aDisabledSupplierIsNotCalled() {
        // Setting enable to "0" on the second business info skips that supplier's call, while the
        // other is still called.
        String out = HostRuns.run("trip_city_refresh", r -> r.getJSONObject("db").getJSONArray("er_biz_info")
                .getJSONObject(1).put("enable", "0"));
        assertTrue(out.contains("call XIECHENG CTrip_City"), out);
        assertFalse(out.contains("call DIDI"), out);
    }

    @Test
    void fullPullRunsOnceAndClearsItsRunningFlag() {
        // With no running key, the full pull calls CTrip_City_China once and shows the in-progress
        // message. The button stays visible and the er cache is left empty.
        String out = HostRuns.run("trip_city_refresh", r -> fullPull(r, null));
        assertTrue(out.contains("call XIECHENG CTrip_City_China {}"), out);
        assertTrue(out.contains("message: 执行中，请根据商旅集成日志确认是否执行完成。"), out);
        assertFalse(out.contains("getctripcitybychina: {visible=false}"), out);
        assertTrue(out.contains("er: {}"), out);
    }

    @Test
    void fullPullIsRefusedWhileAnotherRuns() {
        // With onExecuteKey already set, a tip refuses the pull, no call is made, and the key
        // stays.
        String out = HostRuns.run("trip_city_refresh", r -> fullPull(r, "ON_EXECUTE"));
        assertTrue(out.contains("tip: 任务仍在执行，请稍后操作。"), out);
        assertFalse(out.contains("CTrip_City_China"), out);
        assertTrue(out.contains("er: {onExecuteKey=ON_EXECUTE}"), out);
    }

    /**
     * Sets the first sync config value to "true", replaces the events with one click on
     * getctripcitybychina, and installs an er app cache. A non-null running value is stored as
     * onExecuteKey.
     */
    private static void fullPull(JSONObject run, String running) {
        run.getJSONObject("db").getJSONArray("er_trip_syncconfig").getJSONObject(0).put("value", "true");
        run.put("events", JSONArray.parseArray("[[\"itemClick\", \"getctripcitybychina\"]]"));
        JSONObject er = new JSONObject();
        if (running != null) {
            er.put("onExecuteKey", running);
        }
        JSONObject appcache = new JSONObject();
        appcache.put("er", er);
        run.put("appcache", appcache);
    }
}
