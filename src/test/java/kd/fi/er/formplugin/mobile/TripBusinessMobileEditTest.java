/*
 * Runs the mobile_tripbusiness scenarios through HostRuns and checks the trip-business home page
 * log. It covers which forms the taps open, the overdue amount and count labels, and which
 * supplier panels get hidden. Variants edit sysparams, db tables or the event script. Together
 * they test how the reservation-control parameter, the business whitelist and the supplier rows in
 * er_biz_info and er_trip_vehicle_setting change where a booking tap goes.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class TripBusinessMobileEditTest {

    @Test
    void homeShowsEnabledTilesOverdueOrdersAndRoutesBookings() {
        String out = HostRuns.run("mobile_tripbusiness");
        // The block is matched as one piece, so the customer-service form, the booking form, the
        // tip and the vehicle-type chooser must be logged consecutively in this order.
        assertTrue(out.contains("show form: er_customer_service_tel ADDNEW {indexservice=xiecheng}\n"
                + "show form: er_externalsystem ADDNEW {isPC=false, key=corp_domair}\n"
                + "tip: 该商旅服务未启用，请联系管理员。\n"
                + "show form: er_trip_cartype_sel ADDNEW {number=CHAILVYIHAO, key=travelnoone_car}\n"), out);
        assertTrue(out.contains("show form: er_externalsystem ADDNEW {server=DIDI, url=https://didi.local/car}\n"
                + "show form: er_dailyvehiclebill_mob ADDNEW\nshow form: er_vieworder ADDNEW {isOverdue=true, isRealTime=true}\n"), out);
        // The amount label carries a yen sign and two decimals, and the count label must follow it
        // directly.
        assertTrue(out.contains("control labelap_overdueamount: {text=¥780.50}\ncontrol labelap_overduecount: {text=2}\n"), out);
        assertTrue(out.contains("control beeflexpanel: {visible=false}") && out.contains("control flex_corpcar: {visible=false}")
                && !out.contains("control corpflexpanel") && !out.contains("control flex_corpdomair"), out);
    }

    @Test
    void companyRequiringTripRequestsSendsBookingsThroughARequest() {
        String out = HostRuns.run("mobile_tripbusiness", r -> {
            // Setting er.100.tripreservecontroltype to 2 sends the corp_domair tap to
            // er_tripreq_create, and er_externalsystem must not open at all.
            r.put("sysparams", JSON.parseObject("{\"er.100.tripreservecontroltype\": \"2\"}"));
            r.put("events", JSON.parseArray("[[\"click\", \"corp_domair\"]]"));
        });
        assertTrue(out.contains("show form: er_tripreq_create ADDNEW {key=corp_domair}"), out);
        assertFalse(out.contains("er_externalsystem"), out);
    }

    @Test
    void whiteListedUserBooksWithoutRequest() {
        String out = HostRuns.run("mobile_tripbusiness", r -> {
            // With control type 1, an enabled er_businesswhitelist row for user 1 lets the same
            // tap open er_externalsystem directly.
            r.put("sysparams", JSON.parseObject("{\"er.100.tripreservecontroltype\": \"1\"}"));
            r.getJSONObject("db").put("er_businesswhitelist", JSON.parseArray("[{\"id\": 1, \"user\": 1, \"enble\": true}]"));
            r.put("events", JSON.parseArray("[[\"click\", \"corp_domair\"]]"));
        });
        assertTrue(out.contains("show form: er_externalsystem ADDNEW {isPC=false, key=corp_domair}"), out);
    }

    @Test
    void withoutOverdueOrdersTheCountersStayAtZero() {
        String out = HostRuns.run("mobile_tripbusiness", r -> {
            // Removing er_allorderbill leaves no overdue orders, and removing the events keeps
            // taps from adding log lines.
            r.getJSONObject("db").remove("er_allorderbill");
            r.remove("events");
        });
        assertTrue(out.contains("control labelap_overdueamount: {text=¥0.00}\ncontrol labelap_overduecount: {text=0}\n"), out);
    }

    @Test
    void orderListTilesOpenWithoutTheGrantReminder() {
        String out = HostRuns.run("mobile_tripbusiness", r -> {
            // The TONGCHENG and ALI suppliers are appended as enabled with authroziedcontent_tag 1
            // so their order-list tiles respond. Neither tap may route through er_trip_auth_mob.
            r.getJSONObject("db").getJSONArray("er_biz_info").addAll(JSON.parseArray(
                    "[{\"id\": 5, \"number\": \"TONGCHENG\", \"enable\": \"1\", \"authroziedcontent_tag\": \"1\"},"
                    + " {\"id\": 6, \"number\": \"ALI\", \"enable\": \"1\", \"authroziedcontent_tag\": \"1\"}]"));
            r.put("events", JSON.parseArray("[[\"click\", \"dtg_list\"], [\"click\", \"ali_list\"]]"));
        });
        assertTrue(out.contains("show form: er_externalsystem ADDNEW {isPC=false, key=dtg_list}\n"
                + "show form: er_externalsystem ADDNEW {isPC=false, key=ali_list}\n"), out);
        assertFalse(out.contains("er_trip_auth_mob"), out);
    }

    @Test
    void carTileOfTheCxSupplierOffersItsVehicleTypes() {
        String out = HostRuns.run("mobile_tripbusiness", r -> {
            // An enabled CHENGXI supplier with enablecar, plus an enabled vehicle setting for it,
            // makes the cx_car tap open the vehicle-type chooser with number CHENGXI.
            r.getJSONObject("db").getJSONArray("er_biz_info").add(JSON.parseObject(
                    "{\"id\": 7, \"number\": \"CHENGXI\", \"enable\": \"1\", \"enablecar\": true}"));
            r.getJSONObject("db").getJSONArray("er_trip_vehicle_setting").add(JSON.parseObject(
                    "{\"id\": 2, \"number\": \"V-CX\", \"name\": \"CX car\", \"vehicletype\": \"1\", \"server\": \"CHENGXI\", \"enable\": \"1\"}"));
            r.put("events", JSON.parseArray("[[\"click\", \"cx_car\"]]"));
        });
        assertTrue(out.contains("show form: er_trip_cartype_sel ADDNEW {number=CHENGXI, key=cx_car}"), out);
    }
}
