/*
 * Tests the monthly checking bill list: its period filter and its toolbar actions. The actions are
 * viewing, invoice requests, confirming, fetching invoices, fetching bills and deleting. Most
 * tests use run, which edits the trip_checking_list scenario and replaces its events with
 * select-and-click pairs. Outcomes are read from the tip, message, confirm, call and show-form
 * lines, which appear in event order. Separate scenarios cover the address checks of one
 * supplier's invoice flow and an allowed delete.
 */
package kd.fi.er.formplugin.trip.checking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class CheckingBillListTest {

    /**
     * The scenario shared by most tests; run replaces its events.
     */
    private static final String RUN = "trip_checking_list";

    @Test
    void theListFiltersByPeriodAndRunsItsToolbarActions() {
        String out = HostRuns.run(RUN);
        // The first action, a tip asking to select one bill to view, comes right after the view
        // header.
        assertTrue(out.startsWith("== view er_checkingbill_list\ntip: 请选择一张账单进行查看。\n"), out);
        assertTrue(out.contains("show form: er_invoiceconfirm ADDNEW {server=DIDI, checkingBills=[er_checkingbill{billnum=D1-3"), out);
        assertTrue(out.contains("functionType=CHECK_ONLY_INVOICE"), out);
        // The invoice request refreshes the list, then reports two bills: one success and one
        // failure, with the failing bill's reason.
        assertTrue(out.contains("list billlistap refreshed\nmessage: 共2条单据，账单申请开票成功1条，失败1条。 (D1-1:  invoice title missing"), out);
        // Confirming bill 3 lists both M1 bills; the prompt is accepted and the operation
        // completes.
        assertTrue(out.contains("confirm: 即将确认以下账单。 (M1-1 \nM1-3) [ok]\noperation confirmchecking done"), out);
        assertTrue(out.contains("message: 获取发票失败 (D1-3：未进行开票申请，不允许获取发票。)"), out);
        assertTrue(out.contains("show form: bos_list ADDNEW {server=MEIYA") && out.contains("checkingbillnum=M1-3"), out);
        // Deleting a bill that has settlement details gives a tip and cancels the delete.
        assertTrue(out.contains("tip: 月结账单存在结算明细，不能删除。\noperation delete cancelled"), out);
        // The list dump after the actions holds M1-3 but not M0-1.
        String list = out.substring(out.indexOf("== list er_checkingbill"));
        assertTrue(list.contains("billnum=M1-3") && !list.contains("billnum=M0-1"), out);
    }

    @Test
    void confirmingNeedsOneSupplierAndEveryBillOfTheSamePrefixAudited() {
        String out = run(r -> {
            // Adds bills 6, 7 and 8 and a business info for a fourth supplier, then runs five
            // confirm clicks. The five tips follow in the same order, and no confirm prompt is
            // ever shown.
            bills(r).add(JSON.parseObject("{\"id\": 6, \"billnum\": \"M1-5\", \"server\": \"MEIYA\", \"billstatusname\": \"1\"}"));
            bills(r).add(JSON.parseObject("{\"id\": 7, \"billnum\": \"G1-1\", \"server\": \"GAODE\", \"billstatusname\": \"2\"}"));
            bills(r).add(JSON.parseObject("{\"id\": 8, \"billnum\": \"D2-1\", \"server\": \"DIDI\", \"billstatusname\": \"2\"}"));
            bizInfo(r).add(JSON.parseObject("{\"id\": 3, \"number\": \"GAODE\", \"name\": \"Amap\", \"enable\": \"1\"}"));
        }, "[[\"selectList\", \"billlistap\", [1, 3]], [\"itemClick\", \"bar_confirm\"],"
                + " [\"selectList\", \"billlistap\", [1, 8]], [\"itemClick\", \"bar_confirm\"],"
                + " [\"selectList\", \"billlistap\", [1]], [\"itemClick\", \"bar_confirm\"],"
                + " [\"selectList\", \"billlistap\", [3]], [\"itemClick\", \"bar_confirm\"],"
                + " [\"selectList\", \"billlistap\", [7]], [\"itemClick\", \"bar_confirm\"]]");
        assertTrue(out.contains("tip: 只能同时选择相同服务商的数据。\n"
                + "tip: 滴滴服务商的月结账单不支持批量账单确认。\n"
                + "tip: 已审核的月结账单才允许确认，账单编号前缀相同的月结账单必须都为已审核才允许同时被确认。\n"
                + "tip: 已审核的月结账单才允许确认，账单编号前缀相同的月结账单必须都为已审核才允许同时被确认。\n"
                + "tip: Amap服务商的月结账单暂不支持账单确认。\n"), out);
        assertFalse(out.contains("confirm:"), out);
    }

    @Test
    void confirmingLeavesBillsOfALongerPrefixOut() {
        // M12-1 starts with the characters "M1" but has a different prefix, so confirming bill 3
        // still lists only M1-1 and M1-3.
        String out = run(r -> bills(r).add(JSON.parseObject("{\"id\": 6, \"billnum\": \"M12-1\", \"server\": \"MEIYA\", \"billstatusname\": \"1\"}")),
                "[[\"selectList\", \"billlistap\", [3]], [\"itemClick\", \"bar_confirm\"]]");
        assertTrue(out.contains("confirm: 即将确认以下账单。 (M1-1 \nM1-3) [ok]"), out);
    }

    @Test
    void meiyaConfirmsWithInvoicingDetailsWhenItsSettingAsks() {
        // Setting the confirmation-method config to "1" opens er_invoiceconfirm in CHECK_CONFIRM
        // mode for both M1 bills instead of a confirm prompt.
        String out = run(r -> r.getJSONObject("db").put("er_trip_syncconfig",
                JSON.parseArray("[{\"id\": 1, \"number\": \"Meiya_bill_confirmation_method\", \"value\": \"1\"}]")),
                "[[\"selectList\", \"billlistap\", [3]], [\"itemClick\", \"bar_confirm\"]]");
        assertTrue(out.contains("show form: er_invoiceconfirm ADDNEW {server=MEIYA") && out.contains("functionType=CHECK_CONFIRM"), out);
        assertTrue(out.contains("billnum=M1-1") && out.contains("billnum=M1-3"), out);
        assertFalse(out.contains("confirm:"), out);
    }

    @Test
    void invoicesAreFetchedFromEachSupplierOfTheSelection() {
        String out = run(r -> {
            // Moves every bill of one supplier to another server code and marks the first bill as
            // invoice-requested. Canned answers are given to both suppliers. Fetching for bills 3
            // and 4, then for bill 1, calls each supplier once and reports success twice.
            for (Object bill : bills(r)) {
                if ("MEIYA".equals(((JSONObject) bill).getString("server"))) {
                    ((JSONObject) bill).put("server", "CHAILVYIHAO");
                }
            }
            bills(r).getJSONObject(0).put("isinvoicerequest", true);
            r.getJSONObject("db").put("supplier_server", JSON.parseArray("[{\"server\": \"CHAILVYIHAO\", \"api\": \"SyncCheckingInvoice\","
                    + " \"response\": {\"success\": true, \"data\": [{\"billnum\": \"M1\", \"invoiceno\": \"INV-1\", \"amount\": 300}]}},"
                    + " {\"server\": \"DIDI\", \"api\": \"D_SyncInvoice\", \"response\": {\"ok\": 1}}]"));
        }, "[[\"selectList\", \"billlistap\", [3, 4]], [\"itemClick\", \"getbillinvoice\"],"
                + " [\"selectList\", \"billlistap\", [1]], [\"itemClick\", \"getbillinvoice\"]]");
        // The request sends prefix M1 under both all and plane, and the answer's invoice INV-1 for
        // 300 becomes the invoiceentry row.
        assertTrue(out.contains("call CHAILVYIHAO SyncCheckingInvoice {all=[M1], plane=[M1]}"), out);
        assertTrue(out.contains("invoiceentry=[{id=900000001, seq=0, imageurl=null, invoiceno=INV-1, invoicecode=null, invoiceamount=300}]"), out);
        assertTrue(out.contains("call DIDI D_SyncInvoice {billnum=D1-3, operationtype=3}"), out);
        assertEquals(2, count(out, "success: 已获取所选账单的发票信息。"), out);
    }

    @Test
    void aSupplierWithoutAnswerOrABadCtripNumberStopsTheInvoiceFetch() {
        String out = run(r -> {
            // Bill index 2 goes to a server with no canned answer, and bill index 3 gets the
            // number ZZ9-3. The first fetch shows an error, the second a tip to check the bill
            // number, and no success appears.
            bills(r).getJSONObject(2).put("server", "CHAILVYIHAO");
            bills(r).getJSONObject(3).put("server", "XIECHENG");
            bills(r).getJSONObject(3).put("billnum", "ZZ9-3");
        }, "[[\"selectList\", \"billlistap\", [3]], [\"itemClick\", \"getbillinvoice\"],"
                + " [\"selectList\", \"billlistap\", [4]], [\"itemClick\", \"getbillinvoice\"]]");
        assertTrue(out.contains("error: 操作失败，请查看商旅集成日志。"), out);
        assertTrue(out.contains("tip: 请检查携程服务商对应的月结账单编号是否正确。"), out);
        assertFalse(out.contains("success:"), out);
    }

    @Test
    void invoiceRequestsAreForDidiAndGaodeBillsNotYetRequested() {
        // Marks bill index 1 as requested, adds bill 7, and maps G_Query_Receiver to an empty url.
        // The three requests give three tips in order: the supplier is not one that needs
        // requests, a bill was already requested, and the URL is blank.
        String out = run(r -> {
            bills(r).getJSONObject(1).put("isinvoicerequest", true);
            bills(r).add(JSON.parseObject("{\"id\": 7, \"billnum\": \"G1-1\", \"server\": \"GAODE\", \"billstatusname\": \"2\", \"settlemain\": 100}"));
            r.getJSONObject("db").put("er_trip_fieldmapping", JSON.parseArray("[{\"id\": 1, \"number\": \"G_Query_Receiver\", \"url\": \"\"}]"));
        }, "[[\"selectList\", \"billlistap\", [3]], [\"itemClick\", \"invoicerequest\"],"
                + " [\"selectList\", \"billlistap\", [1, 2]], [\"itemClick\", \"invoicerequest\"],"
                + " [\"selectList\", \"billlistap\", [7]], [\"itemClick\", \"invoicerequest\"]]");
        assertTrue(out.contains("tip: 只有滴滴和高德需要单独进行开票申请。\n"
                + "tip: 只有已审核或者已确认的数据并且未进行开票的才能进行开票申请。\n"
                + "tip: URL：，无法联通，请联系管理员。\n"), out);
        assertFalse(out.contains("show form"), out);
    }

    @Test
    void aGaodeInvoiceRequestGoesOnWhenTheReceiverAddressAnswers() {
        String out = HostRuns.run("trip_checking_gaode");
        // A GET to the receiver address precedes the supplier call, and the confirm form then
        // opens.
        assertTrue(out.contains("call WEB GET {url=https://amap.example.test/receiver}\ncall GAODE G_Query_Receiver"), out);
        assertTrue(out.contains("show form: er_invoiceconfirm ADDNEW {server=GAODE"), out);
        // Without the first canned answer the address counts as unreachable, and the tip names it.
        String silent = HostRuns.run("trip_checking_gaode", r -> r.getJSONObject("db").getJSONArray("supplier_server").remove(0));
        assertTrue(silent.contains("tip: URL：https://amap.example.test/receiver，无法联通，请联系管理员。"), silent);
    }

    @Test
    void aGaodeInvoiceFetchStopsWhenTheStatusAddressDoesNotAnswer() {
        String out = HostRuns.run("trip_checking_gaode", r -> {
            // Marks the bill as requested, maps the status check to an address with no answer, and
            // fetches for bill 9. The unreachable tip names that address, and no success follows.
            r.getJSONObject("db").getJSONArray("er_checkingbill").getJSONObject(0).put("isinvoicerequest", true);
            r.getJSONObject("db").put("er_trip_fieldmapping", JSON.parseArray(
                    "[{\"id\": 4, \"number\": \"G_Invoice_Application_Status\", \"url\": \"https://amap.example.test/status\"}]"));
            r.put("events", JSON.parseArray("[[\"selectList\", \"billlistap\", [9]], [\"itemClick\", \"getbillinvoice\"]]"));
        });
        assertTrue(out.contains("tip: URL：https://amap.example.test/status，无法联通，请联系管理员。"), out);
        assertFalse(out.contains("success:"), out);
    }

    @Test
    void theFetchDialogOpensForTheFilteredCompanyAndReportsItsOutcome() {
        // Leaves the data unchanged and opens the fetch dialog, which receives settlemain 100.
        // Then two closings are reported, first a failure with its detail and then a success.
        String out = run(r -> { }, "[[\"operate\", \"getcheckingbillbtn\"],"
                + " [\"closed\", \"er_getcheckingbill\", {\"isSuccess\": false, \"detail\": \"no answer\"}],"
                + " [\"closed\", \"er_getcheckingbill\", {\"isSuccess\": true}]]");
        assertTrue(out.contains("operation getcheckingbillbtn done\nshow form: er_getcheckingbill ADDNEW {settlemain=100}"), out);
        assertTrue(out.contains("error: no answer\nsuccess: 账单获取成功。"), out);
    }

    @Test
    void anAllowedDeleteRemovesTheSelectedBillOnly() {
        String out = HostRuns.run("trip_checking_list_delete");
        // The store section must end the output and hold exactly one deletion, of bill 16.
        assertTrue(out.contains("operation delete done") && out.endsWith("== store\ndelete er_checkingbill #16\n"), out);
    }

    /**
     * Applies change to the scenario JSON, then replaces its events with the parsed array text.
     */
    private static String run(Consumer<JSONObject> change, String events) {
        return HostRuns.run(RUN, r -> {
            change.accept(r);
            r.put("events", JSON.parseArray(events));
        });
    }

    private static JSONArray bills(JSONObject run) {
        return run.getJSONObject("db").getJSONArray("er_checkingbill");
    }

    private static JSONArray bizInfo(JSONObject run) {
        return run.getJSONObject("db").getJSONArray("er_biz_info");
    }

    /**
     * Splits on the literal text, quoted so that regex characters match plainly. The limit -1
     * keeps trailing empty pieces, and n matches give n+1 pieces. For "a x b x" and "x" the pieces
     * are "a ", " b " and "", so the count is 2; without -1 the trailing empty piece would be
     * dropped and the count would be 1.
     */
    private static int count(String out, String part) {
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
