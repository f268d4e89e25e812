/*
 * Drives the mobile_payerlist scenario through HostRuns and checks the log for errors, er_payeer
 * updates, opened forms and control visibility after list selections and button clicks. The second
 * argument edits the run's JSON before it runs. It can replace the event script, drop tables or
 * drop the events. The default script exercises several rules in one run, while the other cases
 * each script a single select-and-click on one record.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class PayerListTest {

    /**
     * Builds an event script as a JSON array string that selects the row with primary key pk in
     * billlistap and then clicks the named button. For example, tap(503, "btn_notdefault") gives
     * [["selectList", "billlistap", [503]], ["click", "btn_notdefault"]].
     */
    private static String tap(long pk, String button) {
        return "[[\"selectList\", \"billlistap\", [" + pk + "]], [\"click\", \"" + button + "\"]]";
    }

    @Test
    void userRowsDefaultToggleAddAndCreatorOnlyDelete() {
        String out = HostRuns.run("mobile_payerlist");
        // The block is matched as one piece, so the refreshes, the two errors and the add form
        // must be logged consecutively in exactly this order.
        assertTrue(out.contains("== view er_payeer_moblist\nlist billlistap refreshed\n"
                + "error: 当前登录用户非该收款信息的创建者，请联系创建人或管理员。\nerror: 非职员的收款信息不能设置成默认。\n"
                + "list billlistap refreshed\nshow form: er_payeer_mob ADDNEW {MUTEX_OPER_KEY=add}\nlist billlistap refreshed\n"), out);
        assertTrue(out.contains("update er_payeer #502 [") && out.contains("isdefault=true"), out);
        assertTrue(out.contains("update er_payeer #501 ["), out);
        assertTrue(out.contains("  id=506, creator=#2(Bob)"), out);
        assertFalse(out.contains("  id=504,"), out);
    }

    @Test
    void maintainerCannotMakeASecondDefaultForThePayer() {
        String out = HostRuns.run("mobile_payerlist", r -> r.put("events", JSON.parseArray(tap(503, "btn_notdefault"))));
        assertTrue(out.contains("error: 收款人已存在默认收款信息，无法再设置。"), out);
        assertFalse(out.contains("update er_payeer"), out);
    }

    @Test
    void strangerCannotChangeAnotherPersonsRecord() {
        String out = HostRuns.run("mobile_payerlist", r -> r.put("events", JSON.parseArray(tap(504, "btn_default"))));
        assertTrue(out.contains("error: 只有本人或本人维护的账号才能进行修改。"), out);
        assertFalse(out.contains("update er_payeer"), out);
    }

    @Test
    void ownDefaultCanBeUnset() {
        String out = HostRuns.run("mobile_payerlist", r -> r.put("events", JSON.parseArray(tap(501, "btn_default"))));
        assertTrue(out.contains("update er_payeer #501 [") && !out.contains("update er_payeer #502"), out);
    }

    @Test
    void withoutRecordsThePlaceholderShows() {
        String out = HostRuns.run("mobile_payerlist", r -> {
            // Dropping the er_payeer table leaves nothing to list, and dropping the events keeps
            // clicks from adding log lines.
            r.getJSONObject("db").remove("er_payeer");
            r.remove("events");
        });
        assertTrue(out.contains("control billlistap: {visible=false}") && out.contains("control nocardflex: {visible=true}"), out);
    }
}
