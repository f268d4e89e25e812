package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class PayeeListPluginTest {

    @Test
    void editAuthLinksPickedUsersToSelectedPayees() {
        String out = HostRuns.run("web_payeelist");
        assertTrue(out.contains("show form: bos_listf7"), out);
        assertTrue(out.contains("success: 授权成功。"), out);
        assertTrue(out.contains("update er_payeer #1 [") && out.contains("userid=[{id=900000001, fbasedataid=2}, {id=900000002, fbasedataid=3}]"), out);
        assertTrue(out.contains("update er_payeer #3 ["), out);
        assertFalse(out.contains("update er_payeer #2"), out);
        assertTrue(out.contains("name=Ann Lee, payerdept=North Sales, payercompany=North Co"), out);
    }

    @Test
    void authNeedsOneToFiftySelectedPayees() {
        String none = HostRuns.run("web_payeelist", r -> r.remove("listSelected"));
        assertTrue(none.contains("tip: 请选择要执行的数据。"), none);
        assertFalse(none.contains("show form"), none);
        assertFalse(none.contains("update er_payeer"), none);
        String many = HostRuns.run("web_payeelist", r -> {
            JSONArray ids = new JSONArray();
            for (int i = 1; i <= 51; i++) {
                ids.add(i);
            }
            r.put("listSelected", ids);
        });
        assertTrue(many.contains("tip: 为保证性能，请选择不超过50条数据。"), many);
    }

    @Test
    void clearAuthDeletesLinksOnlyWhenConfirmed() {
        String yes = HostRuns.run("web_payeelist", r -> r.put("events",
                JSONArray.parseArray("[[\"operate\", \"clearauth\"], [\"confirm\", \"clearauthConfirm\", \"Yes\"]]")));
        assertTrue(yes.contains("confirm: 确认清除使用人吗？ [clearauthConfirm]"), yes);
        assertTrue(yes.contains("sql er: delete from t_er_payeeuser where fid in (?,?) [1, 3] (1 rows)"), yes);
        assertTrue(yes.contains("success: 取消授权成功。"), yes);
        assertTrue(yes.contains("update er_payeer #1 [") && yes.contains("userid=[]"), yes);
        String no = HostRuns.run("web_payeelist", r -> r.put("events",
                JSONArray.parseArray("[[\"operate\", \"clearauth\"], [\"confirm\", \"clearauthConfirm\", \"No\"]]")));
        assertFalse(no.contains("sql er"), no);
        assertFalse(no.contains("update er_payeer"), no);
    }

    @Test
    void clearAndEditReplacesTheLinkedUsers() {
        String out = HostRuns.run("web_payeelist", r -> r.put("events", JSONArray.parseArray(
                "[[\"operate\", \"clearandeditauth\"], [\"closed\", \"clearandeditauth\", {\"listSelectedRows\": [3]}]]")));
        // the links are deleted before the picked users are saved
        assertTrue(out.contains("sql er: delete from t_er_payeeuser where fid in (?,?) [1, 3] (1 rows)\nupdate er_payeer #1"), out);
        assertTrue(out.contains("update er_payeer #3 [") && out.contains("userid=[{id=900000003, fbasedataid=3}]"), out);
        // closing the picker without a choice changes nothing
        String closed = HostRuns.run("web_payeelist", r -> r.getJSONArray("events").getJSONArray(1).set(2, null));
        assertFalse(closed.contains("update er_payeer"), closed);
    }

    @Test
    void globalAppShowsOnlyTheUsersOwnLinkedOrPaidPayees() {
        String out = HostRuns.run("web_payeelist", r -> {
            r.put("sysparams", new JSONObject().fluentPut("fullapps", "em"));
            r.put("user", new JSONObject().fluentPut("id", 2));
            r.put("events", new JSONArray());
        });
        assertTrue(out.contains("control bar_editauth: {visible=false}"), out);
        assertTrue(out.contains("name=Ann Lee"), out);
        assertTrue(out.contains("name=Bob Ma"), out);
        assertFalse(out.contains("name=Cai Wu"), out);
    }

    @Test
    void withoutChosenCompanyTheListKeepsToPermittedCompanies() {
        // the user's company is not offered, so no company is chosen: the permission decides
        String out = HostRuns.run("web_payeelist", r -> {
            r.getJSONObject("db").getJSONArray("bos_user").getJSONObject(0).remove("entryentity");
            r.getJSONObject("db").getJSONArray("perm_userorg").getJSONObject(0).put("org", 110);
            r.put("events", new JSONArray());
        });
        assertFalse(out.contains("filter createorg = "), out);
        assertFalse(out.contains("name="), out);
    }
}
