/*
 * Drives the payee list page through the host runner's web_payeelist run and checks the text the
 * run prints: the forms it opens, the messages it shows, the SQL it sends and the er_payeer rows
 * it updates. Each test starts from the same run and, where needed, edits the run's JSON in a
 * lambda before the run starts. The lambda can change the ticked list rows (listSelected), the
 * queued user actions (events), the stored tables (db), the system parameters and the current
 * user. Each assertion passes the whole output as its failure message, so a failing check shows
 * everything the run printed.
 */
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
        // In the unedited run, payees 1 and 3 are ticked and payee 2 is not. The delete in the
        // clear tests binds exactly 1 and 3, so payee 2 must get no update.
        String out = HostRuns.run("web_payeelist");
        assertTrue(out.contains("show form: bos_listf7"), out);
        assertTrue(out.contains("success: 授权成功。"), out);
        // Authorizing adds to the existing links: payee 1 already links user 2, and after the pick
        // it holds rows for both user 2 and user 3.
        assertTrue(out.contains("update er_payeer #1 [") && out.contains("userid=[{id=900000001, fbasedataid=2}, {id=900000002, fbasedataid=3}]"), out);
        assertTrue(out.contains("update er_payeer #3 ["), out);
        assertFalse(out.contains("update er_payeer #2"), out);
        // The list row is printed with the payee's department and company names after the update.
        assertTrue(out.contains("name=Ann Lee, payerdept=North Sales, payercompany=North Co"), out);
    }

    @Test
    void authNeedsOneToFiftySelectedPayees() {
        // Removing listSelected leaves nothing ticked, so the plugin must stop with a tip before
        // it opens the user picker or writes anything.
        String none = HostRuns.run("web_payeelist", r -> r.remove("listSelected"));
        assertTrue(none.contains("tip: 请选择要执行的数据。"), none);
        assertFalse(none.contains("show form"), none);
        assertFalse(none.contains("update er_payeer"), none);
        // Fifty-one ticked ids are one more than the 50 allowed, so the run gets the performance
        // tip instead.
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
        // These events replace the default actions: the clear operation, then the confirm box
        // closed with Yes under the callback id clearauthConfirm. The host pairs that id with the
        // custom value the plugin stored for the box.
        String yes = HostRuns.run("web_payeelist", r -> r.put("events",
                JSONArray.parseArray("[[\"operate\", \"clearauth\"], [\"confirm\", \"clearauthConfirm\", \"Yes\"]]")));
        assertTrue(yes.contains("confirm: 确认清除使用人吗？ [clearauthConfirm]"), yes);
        // Both selected ids are bound, but only one link row is deleted, because of payees 1 and 3
        // only payee 1 had a user linked.
        assertTrue(yes.contains("sql er: delete from t_er_payeeuser where fid in (?,?) [1, 3] (1 rows)"), yes);
        assertTrue(yes.contains("success: 取消授权成功。"), yes);
        assertTrue(yes.contains("update er_payeer #1 [") && yes.contains("userid=[]"), yes);
        String no = HostRuns.run("web_payeelist", r -> r.put("events",
                JSONArray.parseArray("[[\"operate\", \"clearauth\"], [\"confirm\", \"clearauthConfirm\", \"No\"]]")));
        // Answering No must leave the store untouched: no delete and no update.
        assertFalse(no.contains("sql er"), no);
        assertFalse(no.contains("update er_payeer"), no);
    }

    @Test
    void clearAndEditReplacesTheLinkedUsers() {
        // The picker closes with user 3 picked. The host turns listSelectedRows into selected list
        // rows before it fires the close callback.
        String out = HostRuns.run("web_payeelist", r -> r.put("events", JSONArray.parseArray(
                "[[\"operate\", \"clearandeditauth\"], [\"closed\", \"clearandeditauth\", {\"listSelectedRows\": [3]}]]")));
        // the links are deleted before the picked users are saved
        assertTrue(out.contains("sql er: delete from t_er_payeeuser where fid in (?,?) [1, 3] (1 rows)\nupdate er_payeer #1"), out);
        // payee 1's old link to user 2 is not saved back: both payees hold only the picked user
        assertTrue(out.contains("userid=[{id=900000001, fbasedataid=3}]"), out);
        // Payee 3 gets its own new link row to user 3.
        assertTrue(out.contains("update er_payeer #3 [") && out.contains("userid=[{id=900000002, fbasedataid=3}]"), out);
        assertFalse(out.contains("fbasedataid=2"), out);
        // closing the picker without a choice changes nothing
        String closed = HostRuns.run("web_payeelist", r -> r.getJSONArray("events").getJSONArray(1).set(2, null));
        assertFalse(closed.contains("update er_payeer"), closed);
    }

    @Test
    void authOfManyUsersReachesEverySelectedPayee() {
        // 49 payees and 205 users are more pairs than one batch takes: they are saved in batches of 24 payees
        String out = HostRuns.run("web_payeelist", r -> {
            // One loop grows the stored tables and the selection. Ids 1 to 3 are left to the run's
            // own rows, so rows are added only from id 4 upward, which gives 205 users and 205
            // payees.
            JSONArray payees = r.getJSONObject("db").getJSONArray("er_payeer");
            JSONArray users = r.getJSONObject("db").getJSONArray("bos_user");
            JSONArray selected = new JSONArray();
            JSONArray picked = new JSONArray();
            for (int i = 1; i <= 205; i++) {
                if (i > 3) {
                    users.add(new JSONObject().fluentPut("id", i).fluentPut("name", "U" + i).fluentPut("enable", true));
                    payees.add(new JSONObject().fluentPut("id", i).fluentPut("name", "P" + i).fluentPut("createorg", 100)
                            .fluentPut("enable", "1"));
                }
                if (i <= 49) {
                    selected.add(i);
                }
                picked.add(i);
            }
            r.put("listSelected", selected);
            // All 205 user ids become the picker's returned rows, so 49 × 205 = 10045 pairs must
            // be saved.
            r.getJSONArray("events").getJSONArray(1).set(2, new JSONObject().fluentPut("listSelectedRows", picked));
        });
        assertTrue(out.contains("success: 授权成功。"));
        // 49 payees in batches of 24 make batches of 24, 24 and 1. Checking every id up to 49
        // therefore also covers the short last batch.
        for (int i = 1; i <= 49; i++) {
            assertTrue(out.contains("update er_payeer #" + i + " ["), "payee " + i);
        }
    }

    @Test
    void globalAppShowsOnlyTheUsersOwnLinkedOrPaidPayees() {
        // The run uses the em full-app parameter, user 2 and an empty event list, so it only opens
        // the list and prints what user 2 sees.
        String out = HostRuns.run("web_payeelist", r -> {
            r.put("sysparams", new JSONObject().fluentPut("fullapps", "em"));
            r.put("user", new JSONObject().fluentPut("id", 2));
            r.put("events", new JSONArray());
        });
        // The edit-authorization button is hidden in this setting.
        assertTrue(out.contains("control bar_editauth: {visible=false}"), out);
        assertTrue(out.contains("name=Ann Lee"), out);
        assertTrue(out.contains("name=Bob Ma"), out);
        // A payee that is neither linked to user 2 nor paid by user 2 stays out of the list.
        assertFalse(out.contains("name=Cai Wu"), out);
    }

    @Test
    void withoutChosenCompanyTheListKeepsToPermittedCompanies() {
        // the user's company is not offered, so no company is chosen: the permission decides
        String out = HostRuns.run("web_payeelist", r -> {
            // Dropping the first user's entry rows removes the company the list would preselect.
            // Moving the permitted org to 110 changes which companies the user may see.
            r.getJSONObject("db").getJSONArray("bos_user").getJSONObject(0).remove("entryentity");
            r.getJSONObject("db").getJSONArray("perm_userorg").getJSONObject(0).put("org", 110);
            r.put("events", new JSONArray());
        });
        // The host prints a "filter <field> = <value>" line only for a filter column that has a
        // default value. This line's absence therefore shows that no company was preset.
        assertFalse(out.contains("filter createorg = "), out);
        // No row is printed at all, so none of the stored payees falls in a company the permission
        // allows.
        assertFalse(out.contains("name="), out);
    }
}
