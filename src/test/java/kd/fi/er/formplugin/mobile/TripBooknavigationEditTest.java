/*
 * Checks the mobile trip-booking navigation page by running the mobile_tripbooknavigation
 * scenarios through HostRuns and reading the log. Depending on the supplier grants and
 * configuration in the run's db, tile taps should open the grant page, the external system page or
 * the field-mapping login, or show a not-enabled tip. Panel visibility is checked as well.
 * Variants edit the db tables or the event script of the run's JSON before it runs.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class TripBooknavigationEditTest {

    @Test
    void tapsAreCheckedAndRoutedToTheSupplierFlow() {
        String out = HostRuns.run("mobile_tripbooknavigation");
        // The block is matched as one piece, so these forms and the tip must appear consecutively
        // and in this order.
        assertTrue(out.contains("== view er_tripbooknavigation_mob\n"
                + "show form: er_trip_auth_mob ADDNEW {server=XIECHENG, continue=false, loginExternalPlatforms=false, controlKey=corp_domair}\n"
                + "show form: er_externalsystem ADDNEW {server=DIDI, url=https://didi.local/car?u=u1}\n"
                + "show form: er_externalsystem ADDNEW {formType=5, source=home, isPC=false, key=bee_hotel, formName=商旅}\n"
                + "tip: 该商旅服务未启用，请联系管理员。\n"
                + "show form: er_fieldmapping_login ADDNEW {server=GAODE, key=gaode_car}\n"), out);
        assertTrue(out.contains("control panelforali: {visible=false}") && !out.contains("control panelforxc"), out);
    }

    @Test
    void everySuppliersTilesAreTapped() {
        String out = HostRuns.run("mobile_tripbooknavigation_tiles");
        assertFalse(out.contains("no control"), out);
        // Every listed tile key must open er_externalsystem with formType 5 and no source, and no
        // tap in the tiles scenario may log a missing control.
        for (String key : new String[]{"dtg_plane_in", "qicheng_train", "meiya_hotel", "mt_dinner", "fj_car", "tripbiz_home"}) {
            assertTrue(out.contains("show form: er_externalsystem ADDNEW {formType=5, isPC=false, key=" + key + ", formName=商旅}"), out);
        }
    }

    @Test
    void grantedSupplierOpensWithoutReminder() {
        String out = HostRuns.run("mobile_tripbooknavigation", r -> {
            // A granted er_trip_usergrant row for XIECHENG with grantuser 1 lets the corp_domair
            // tap go straight to er_externalsystem, skipping er_trip_auth_mob.
            r.getJSONObject("db").put("er_trip_usergrant",
                    JSON.parseArray("[{\"id\": 1, \"grantuser\": 1, \"grantservers\": \"XIECHENG\", \"grant\": \"1\"}]"));
            r.put("events", JSON.parseArray("[[\"click\", \"corp_domair\"]]"));
        });
        assertTrue(out.contains("show form: er_externalsystem ADDNEW {formType=5, source=home, isPC=false, key=corp_domair, formName=商旅}"), out);
        assertFalse(out.contains("er_trip_auth_mob"), out);
    }

    @Test
    void supplierGivingNoAddressOpensNothing() {
        String out = HostRuns.run("mobile_tripbooknavigation", r -> {
            // With supplier_server removed, the DIDI login-URL call is still logged but yields no
            // address, so no form opens.
            r.getJSONObject("db").remove("supplier_server");
            r.put("events", JSON.parseArray("[[\"click\", \"didi_car\"]]"));
        });
        assertFalse(out.contains("show form"), out);
        assertTrue(out.contains("call DIDI Login_URL"), out);
    }
}
