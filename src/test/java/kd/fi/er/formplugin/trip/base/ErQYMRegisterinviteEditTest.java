/*
 * Tests the enterprise registration invite dialog. It calls ALIQYM_RegisterInvite with the fund
 * way, identity and enterprise name. When the answer's msg is not a success it shows the
 * sub-message and stays open. A success, or no answer at all, closes the dialog without a message.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ErQYMRegisterinviteEditTest {

    @Test
    void refusedInvitationShowsTheSubMessageAndStaysOpen() {
        String out = HostRuns.run("trip_qymregisterinvite");
        assertTrue(out.contains("call ALIQYM_RegisterInvite {biz_content={sign_fund_way=ACCOUNT, identity=fin@acme.test, "
                + "base_info={enterprise_name=Acme Travel Ltd}}}"), out);
        assertTrue(out.contains("message: enterprise already registered"), out);
        assertFalse(out.contains("closed"), out);
    }

    @Test
    void successOrNoAnswerClosesTheDialog() {
        // Setting msg to Success in the nested create response closes the dialog silently.
        String ok = HostRuns.run("trip_qymregisterinvite", r -> r.getJSONObject("db").getJSONArray("supplier_server")
                .getJSONObject(1).getJSONObject("response")
                .getJSONObject("alipay_commerce_ec_enterprise_registerinvite_create_response").put("msg", "Success"));
        assertTrue(ok.contains("closed") && !ok.contains("message:"), ok);
        // Removing the second supplier_server answer also closes the dialog with no message.
        String none = HostRuns.run("trip_qymregisterinvite", r -> r.getJSONObject("db").getJSONArray("supplier_server").remove(1));
        assertTrue(none.contains("closed") && !none.contains("message:"), none);
    }
}
