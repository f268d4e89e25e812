/*
 * Drives the er_gpt assistant control through the "ai_interact" run files and checks the printed
 * output. Most cases first rewrite the event list or the mocked tables and supplier responses.
 * Events play in order. The assertions match what the Host prints: control data, shown forms,
 * confirms, tips, errors and calls to outside servers (GAI, WEWORK, DINGTALK, INVOICECLOUD). They
 * usually match only a prefix or a fragment of a line.
 */
package kd.fi.er.formplugin.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class ErAIInteractionTest {

    /**
     * Replaces the whole event list. Each event is an array such as ["custom", control, method,
     * argument JSON] or ["confirm", key, answer].
     */
    private static void events(JSONObject run, String json) {
        run.put("events", JSON.parseArray(json));
    }

    @Test
    void assistantKeepsTheChatAndWorksTheTodos() {
        String out = HostRuns.run("ai_interact");
        assertTrue(out.contains("control er_gpt data: {method=newChat, data={sessionId=S1}}"), out);
        assertTrue(out.contains("messages=[{role=user, content=Book a hotel in Beijing for next Monday, files=[{\"name\":\"invoice.png\"}], feedback=}, "
                + "{role=assistant, content=Which hotel standard applies?, files=, feedback=like}, {role=user, content=And a flight"), out);
        assertTrue(out.contains("{method=queryHistory, data={list=[{id=S1, name=Beijing hotel"), out);
        assertTrue(out.contains("control er_gpt data: {method=todoCommit, data={success=[401], errors=[]}}"), out);
        assertTrue(out.contains("show form: er_dailyreimbursebill ADDNEW"), out);
        assertTrue(out.contains("error: 单据DA302未审核，不能下推生成报销单。"), out);
        // A partly failed commit sends one append message to S1. The message holds DR403's success
        // line, then the failure lines, here that bill 499 has no data.
        assertTrue(out.contains("call GAI sendMsg {sessionId=S1, type=append, message=单据DR403提交成功。\n失败信息如下：no data er_dailyreimbursebill 499}"), out);
    }

    @Test
    void withoutAPhoneTheAssistantDoesNotOpen() {
        // Without a phone number, opening is refused with the regulation notice and the control
        // gets nothing.
        String out = HostRuns.run("ai_interact_nophone");
        assertTrue(out.contains("open refused: 由于《生成式人工智能服务管理暂行办法》规定"), out);
        assertFalse(out.contains("control er_gpt"), out);
    }

    @Test
    void thePromptPicksASkillOrAsksTheUserForMore() {
        String out = HostRuns.run("ai_interact");
        // a skill found: the skill runs, nothing is sent back; none found: the model's tip goes to the session
        assertFalse(out.contains("message=a booking"), out);
        assertTrue(out.contains("call GAI sendMsg {sessionId=S1, type=append, message=Which city?}"), out);
        // The llmValue of the second supplier_server response now starts with a think block before
        // the tip JSON.
        String thinking = HostRuns.run("ai_interact", r -> {
            r.getJSONObject("db").getJSONArray("supplier_server").getJSONObject(1).getJSONObject("response")
                    .getJSONObject("data").put("llmValue", "<think>no city yet</think>{\"tip\":\" Which city?\"}");
        });
        // The sent message keeps the opening tag and its text, drops the closing tag, and appends
        // the tip with its leading space.
        assertTrue(thinking.contains("message=<think>no city yet Which city?}"), thinking);
    }

    @Test
    void theWorkbenchShowsAuditedEnabledMenusInOrderUntilTheUserPicksHisOwn() {
        // The menus come in the order shown, 502 before 501, and WB03 is left out. custom=false
        // marks the default list.
        String out = HostRuns.run("ai_interact", r -> events(r, "[[\"custom\",\"er_gpt\",\"workbench\",\"{}\"]]"));
        assertTrue(out.contains("{method=workbench, data={menus=[{id=502, number=WB02"), out);
        assertTrue(out.contains("{id=501, number=WB01"), out);
        assertFalse(out.contains("WB03"), out);
        assertTrue(out.contains("custom=false}}"), out);
        // After saveWorkbench keeps only menu 501, the next workbench call returns just that menu.
        String picked = HostRuns.run("ai_interact", r -> events(r, "[[\"custom\",\"er_gpt\",\"saveWorkbench\",\"{\\\"menus\\\":[\\\"501\\\"]}\"],"
                + "[\"custom\",\"er_gpt\",\"workbench\",\"{}\"]]"));
        assertTrue(picked.contains("{method=workbench, data={menus=[{id=501, number=WB01"), picked);
        assertFalse(picked.contains("{id=502, number=WB02"), picked);
    }

    @Test
    void todosCountSavedAndSubmittedBillsAndOverdueLoansOnly() {
        String out = HostRuns.run("ai_interact", r -> events(r, "[[\"custom\",\"er_gpt\",\"todo\",\"{}\"],"
                + "[\"custom\",\"er_gpt\",\"todoList\",\"{\\\"status\\\":\\\"2\\\"}\"]]"));
        assertTrue(out.contains("{method=todo, data=[{id=undoList, count=3}, {id=doingList, count=1}, {id=loanOverdue, count=1}]}"), out);
        assertTrue(out.contains("{method=todoList, data={pageNo=1, hasMore=false, list=[{id=402, formType=er_dailyreimbursebill, formNo=DR402"), out);
        assertFalse(out.contains("total="), out);
        // Page 2 with page size 2 of the status-1 list starts with apply bill 302, and hasMore is
        // false.
        String paged = HostRuns.run("ai_interact", r -> events(r,
                "[[\"custom\",\"er_gpt\",\"todoList\",\"{\\\"status\\\":\\\"1\\\",\\\"pageNo\\\":2,\\\"pageSize\\\":2}\"]]"));
        assertTrue(paged.contains("{method=todoList, data={pageNo=2, hasMore=false, list=[{id=302, formType=er_dailyapplybill"), paged);
    }

    @Test
    void aTodoIsDeletedOnlyAfterTheUserConfirms() {
        String refused = HostRuns.run("ai_interact", r -> events(r, "[[\"custom\",\"er_gpt\",\"todoDelete\","
                + "\"[{\\\"formType\\\":\\\"er_dailyreimbursebill\\\",\\\"id\\\":\\\"401\\\"}]\"],[\"confirm\",\"todoDelete\",\"No\"]]"));
        assertTrue(refused.contains("confirm: 确定删除选中的1张单据吗？ [todoDelete]"), refused);
        assertFalse(refused.contains("delete er_dailyreimbursebill"), refused);
        String confirmed = HostRuns.run("ai_interact", r -> events(r, "[[\"custom\",\"er_gpt\",\"todoDelete\","
                + "\"[{\\\"formType\\\":\\\"er_dailyreimbursebill\\\",\\\"id\\\":\\\"401\\\"}]\"],[\"confirm\",\"todoDelete\",\"Yes\"]]"));
        assertTrue(confirmed.contains("{method=todoDelete, data={success=[401], errors=[]}}"), confirmed);
        // Bill 403 is given applier 8, and a bos_user row is added. Neither is counted as a
        // success or an error, and no delete runs.
        String notOwn = HostRuns.run("ai_interact", r -> {
            r.getJSONObject("db").getJSONArray("er_dailyreimbursebill").getJSONObject(2).put("applier", 8);
            events(r, "[[\"custom\",\"er_gpt\",\"todoDelete\",\"[{\\\"formType\\\":\\\"er_dailyreimbursebill\\\",\\\"id\\\":\\\"403\\\"},"
                    + "{\\\"formType\\\":\\\"bos_user\\\",\\\"id\\\":\\\"7\\\"}]\"],[\"confirm\",\"todoDelete\",\"Yes\"]]");
        });
        assertTrue(notOwn.contains("{method=todoDelete, data={success=[], errors=[]}}"), notOwn);
        assertFalse(notOwn.contains("delete "), notOwn);
    }

    @Test
    void anotherUsersOrAnUnknownHistoryIsNeitherShownNorDeleted() {
        // The history table is replaced by one session, S9, of user 8. The current user then has
        // no history at all, and S5 does not exist.
        String out = HostRuns.run("ai_interact", r -> {
            JSONArray history = JSON.parseArray("[{\"id\": 90, \"number\": \"S9\", \"name\": \"Other\", \"user\": 8}]");
            r.getJSONObject("db").put("er_chat_history", history);
            events(r, "[[\"custom\",\"er_gpt\",\"queryHistoryDetail\",\"{\\\"id\\\":\\\"S9\\\"}\"],"
                    + "[\"custom\",\"er_gpt\",\"queryHistory\",\"{}\"],"
                    + "[\"custom\",\"er_gpt\",\"deleteHistory\",\"{\\\"id\\\":\\\"S5\\\"}\"],"
                    + "[\"custom\",\"er_gpt\",\"deleteHistory\",\"{\\\"id\\\":\\\"S9\\\"}\"]]");
        });
        // Another user's session reads as missing, the list is empty, and both deletes report fail
        // without deleting.
        assertTrue(out.contains("tip: 历史对话不存在。"), out);
        assertTrue(out.contains("{method=queryHistory, data={list=[], hasMore=false}}"), out);
        assertTrue(out.contains("{method=deleteHistory, data={id=S5, status=fail}}"), out);
        assertTrue(out.contains("{method=deleteHistory, data={id=S9, status=fail}}"), out);
        assertFalse(out.contains("delete er_chat_history"), out);
    }

    @Test
    void aMunicipalityAsksTheWeatherOfItsCityDistrict() {
        String out = HostRuns.run("ai_interact", r -> events(r, "[[\"custom\",\"er_gpt\",\"newChat\",\"{}\"],"
                + "[\"custom\",\"er_gpt\",\"location\",\"{\\\"city\\\":\\\"Beijing\\\"}\"]]"));
        // For Beijing, the weather call carries district 110100 and extensions=all.
        assertTrue(out.contains("district=110100, extensions=all"), out);
        assertTrue(out.contains("weather={\"weather\":\"sunny\""), out);
    }

    @Test
    void weWorkSignInIsRefusedWithoutACorporationAndServedWithOne() {
        String event = "[[\"custom\",\"er_gpt\",\"getWxwork\",\"{\\\"url\\\":\\\"https://er.example.test/h5\\\"}\"]]";
        // Without an ai.wework.corpid setting, getWxwork gets no reply.
        String refused = HostRuns.run("ai_interact", r -> events(r, event));
        assertFalse(refused.contains("method=getWxwork"), refused);
        String served = HostRuns.run("ai_interact", r -> {
            events(r, event);
            // The corp id setting plus a mocked jsapi_config response make the call carry the corp
            // id and page URL. The signature is then passed back to the control.
            r.getJSONObject("db").getJSONArray("er_stdconfig").add(JSON.parseObject("{\"key\": \"ai.wework.corpid\", \"value\": \"ww1\"}"));
            r.getJSONObject("db").getJSONArray("supplier_server").add(JSON.parseObject(
                    "{\"server\": \"WEWORK\", \"api\": \"jsapi_config\", \"response\": {\"appId\": \"ww1\", \"signature\": \"s1\"}}"));
        });
        assertTrue(served.contains("call WEWORK jsapi_config {corpId=ww1, url=https://er.example.test/h5}"), served);
        assertTrue(served.contains("{method=getWxwork, data={"), served);
        assertTrue(served.contains("\"signature\":\"s1\""), served);
    }

    @Test
    void confirmingAPlanBooksOnlyRecommendationsWithAValueNotBookedYet() {
        String out = HostRuns.run("ai_interact", r -> events(r, "[[\"custom\",\"er_gpt\",\"confirmBooking\","
                + "\"{\\\"id\\\":\\\"S1\\\",\\\"schemaId\\\":\\\"701\\\"}\"]]"));
        // Confirming plan 701 calls only the hotel_book agent, recommending hotel, and then
        // suggest. The plane and train agents are never called.
        assertTrue(out.contains("call GAI callAgent {agentnumber=hotel_book, recomAgentnumbers=[hotel]"), out);
        assertTrue(out.contains("call GAI callAgent {agentnumber=suggest,"), out);
        assertFalse(out.contains("agentnumber=plane_book"), out);
        assertFalse(out.contains("agentnumber=train_book"), out);
        // The printed hotel entry ends with entrystatus=0, isbook=false.
        assertTrue(out.contains("entrystatus=0, isbook=false, agentnumber=hotel_book}"), out);
    }

    @Test
    void theInvoiceCloudsScanOpensQuickReimbursementAndAnEmptyOneIsRefused() {
        String out = HostRuns.run("ai_interact_invoice");
        // The invoice run queries both serial numbers for org 10 and opens quick reimbursement.
        // The files and amounts are passed on, with costcompany 10.
        assertTrue(out.contains("call INVOICECLOUD QueryBySerialNos {serialNos=[S-1, S-2], invoiceOrgId=10}"), out);
        assertTrue(out.contains("show form: er_quickreimmob ADDNEW"), out);
        assertTrue(out.contains("\"fileName\":\"hotel-bill.pdf\""), out);
        assertTrue(out.contains("\"serialNo\":\"S-2\",\"totalAmount\":35}]}, costcompany=10}"), out);
        // A scan that brings no data gives this error instead of a form.
        assertTrue(out.contains("error: 【一键报销】未接收到发票云传递的数据。"), out);
        // Only alreadyBackFromInvoiceCloud for S-1 is played, so there is no query and no form.
        String old = HostRuns.run("ai_interact_invoice", r -> events(r, "[[\"custom\",\"er_gpt\",\"alreadyBackFromInvoiceCloud\","
                + "\"{\\\"serialNo\\\":\\\"S-1\\\"}\"]]"));
        assertFalse(old.contains("QueryBySerialNos"), old);
        assertFalse(old.contains("show form"), old);
    }

    @Test
    void aSupplierMenuAsksForTheGrantFirstThenOpensTheBookingOrATripRequest() {
        String click = "[[\"custom\",\"er_gpt\",\"itemclick\",\"{\\\"id\\\":\\\"501\\\"}\"]]";
        JSONObject ctrip = JSON.parseObject("{\"id\": 901, \"number\": \"XIECHENG\", \"name\": \"Ctrip\", \"enable\": \"1\", \"authroziedcontent_tag\": \"1\"}");
        JSONArray grant = JSON.parseArray("[{\"id\": 1, \"grantuser\": 7, \"grantservers\": \"XIECHENG\", \"grant\": \"1\"}]");
        // Supplier XIECHENG is enabled, but user 7 has no grant row. Clicking menu 501 opens the
        // authorization form for that server.
        String ungranted = HostRuns.run("ai_interact", r -> {
            events(r, click);
            r.getJSONObject("db").put("er_biz_info", new JSONArray(java.util.Collections.singletonList(ctrip)));
        });
        assertTrue(ungranted.contains("show form: er_trip_auth ADDNEW {server=XIECHENG, continue=false, loginExternalPlatforms=true, controlKey=corp_hotel}"), ungranted);
        // With the grant row, the same click opens the external system page.
        String granted = HostRuns.run("ai_interact", r -> {
            events(r, click);
            r.getJSONObject("db").put("er_biz_info", new JSONArray(java.util.Collections.singletonList(ctrip)));
            r.getJSONObject("db").put("er_trip_usergrant", grant);
        });
        assertTrue(granted.contains("show form: er_externalsystem ADDNEW {isPC=false, key=corp_hotel}"), granted);
        // With ai.h5.needtripreqbill true, a granted user is sent to create a trip request first.
        String needsRequest = HostRuns.run("ai_interact", r -> {
            events(r, click);
            r.getJSONObject("db").put("er_biz_info", new JSONArray(java.util.Collections.singletonList(ctrip)));
            r.getJSONObject("db").put("er_trip_usergrant", grant);
            r.getJSONObject("db").getJSONArray("er_stdconfig").add(JSON.parseObject("{\"key\": \"ai.h5.needtripreqbill\", \"value\": \"true\"}"));
        });
        assertTrue(needsRequest.contains("show form: er_tripreq_create ADDNEW {key=corp_hotel}"), needsRequest);
    }

    @Test
    void dingTalkSignInReachesThePageOnlyWhenItsServerSignsIt() {
        // With no DingTalk corp id setting, no DINGTALK call is made and the page gets no dingding
        // data.
        String unconfigured = HostRuns.run("ai_interact", r -> r.remove("events"));
        assertFalse(unconfigured.contains("dingding="), unconfigured);
        assertFalse(unconfigured.contains("call DINGTALK"), unconfigured);
        String signed = HostRuns.run("ai_interact", r -> {
            r.remove("events");
            r.getJSONObject("db").getJSONArray("er_stdconfig").add(JSON.parseObject("{\"key\": \"ai.dingtalk.corpid\", \"value\": \"ding1\"}"));
            r.getJSONObject("db").getJSONArray("supplier_server").add(JSON.parseObject(
                    "{\"server\": \"DINGTALK\", \"api\": \"jsapi_config\", \"response\": {\"corpId\": \"ding1\", \"signature\": \"d1\"}}"));
        });
        // Once configured, the call uses the corp id and the ierp page URL, and the signed result
        // reaches the page.
        assertTrue(signed.contains("call DINGTALK jsapi_config {corpId=ding1, url=https://er.example.test/ierp/}"), signed);
        assertTrue(signed.contains("dingding={"), signed);
        assertTrue(signed.contains("signature=d1"), signed);
        String failed = HostRuns.run("ai_interact", r -> {
            r.remove("events");
            r.getJSONObject("db").getJSONArray("er_stdconfig").add(JSON.parseObject("{\"key\": \"ai.dingtalk.corpid\", \"value\": \"ding1\"}"));
            r.getJSONObject("db").getJSONArray("supplier_server").add(JSON.parseObject(
                    "{\"server\": \"DINGTALK\", \"api\": \"jsapi_config\", \"response\": {\"errcode\": 40001, \"errmsg\": \"bad ticket\"}}"));
        });
        // An errcode reply still sends wsConfig, but without dingding data.
        assertTrue(failed.contains("control er_gpt data: {method=wsConfig"), failed);
        assertFalse(failed.contains("dingding="), failed);
    }
}
