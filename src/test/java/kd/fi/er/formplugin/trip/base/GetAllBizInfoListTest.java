/*
 * Tests how the list shows supplier codes. Filter and column items gain business info entries
 * after the designed ones, and each row's server code is replaced by its business info name.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class GetAllBizInfoListTest {

    @Test
    void filtersColumnsAndRowsShowBusinessInfoNames() {
        String out = HostRuns.run("trip_bizinfo_list");
        // The filter and the column get the same three items, in the same order.
        assertTrue(out.contains("filter server items [XIECHENG=Ctrip, DIDI=DiDi, MEIYA=Meiya travel]"), out);
        assertTrue(out.contains("column server items [XIECHENG=Ctrip, DIDI=DiDi, MEIYA=Meiya travel]"), out);
        assertTrue(out.contains("id=11, server=Ctrip business travel, billno=SQ-001"), out);
        assertTrue(out.contains("id=12, server=Meiya travel"), out);
        // a code with no business info stays as stored
        assertTrue(out.contains("id=13, server=TONGCHENG"), out);
    }

    @Test
    void withoutBusinessInfoCodesAndDesignedItemsStay() {
        // Without er_biz_info the filter keeps only the designed items, and rows show their raw
        // codes.
        String out = HostRuns.run("trip_bizinfo_list", r -> r.getJSONObject("db").remove("er_biz_info"));
        assertTrue(out.contains("filter server items [XIECHENG=Ctrip, DIDI=DiDi]"), out);
        assertTrue(out.contains("id=11, server=XIECHENG"), out);
    }
}
