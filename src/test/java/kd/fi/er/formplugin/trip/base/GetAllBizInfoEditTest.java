/*
 * Tests the servername combo: business info numbers that are not among the designed items are
 * appended after them with their names. With no er_biz_info, only the two designed items remain.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class GetAllBizInfoEditTest {

    @Test
    void businessInfoNumbersNotDesignedAreAppendedAfterTheDesignedItems() {
        String out = HostRuns.run("trip_bizinfo_edit");
        assertTrue(out.contains("control servername: {items=[XIECHENG=Ctrip, DIDI=DiDi, MEIYA=Meiya travel, GAODE=Amap car]}"), out);
    }

    @Test
    void withoutBusinessInfoOnlyTheDesignedItemsAreShown() {
        String out = HostRuns.run("trip_bizinfo_edit", r -> r.getJSONObject("db").remove("er_biz_info"));
        assertTrue(out.contains("control servername: {items=[XIECHENG=Ctrip, DIDI=DiDi]}"), out);
    }
}
