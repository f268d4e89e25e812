package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks and look-ups used when the assistant or a person sends bills on to reimbursement.
 */
public class ErAIUtils {

    private static final String AUDITED = "C";

    /**
     * Whether the given bills (id -> number) may be pushed to a reimbursement bill: each must be stored and
     * audited. Returns the message naming the bills that may not, or null when all may.
     */
    public static String checkToDoReimLogic(String sourceEntity, String targetEntity, Map<Long, String> billIdNoMap) {
        List<String> refused = new ArrayList<>();
        for (Map.Entry<Long, String> bill : billIdNoMap.entrySet()) {
            DynamicObject row = bill.getKey() == null ? null : QueryServiceHelper.queryOne(sourceEntity, "billstatus",
                    new QFilter("id", "=", bill.getKey()).toArray());
            if (row == null || !AUDITED.equals(row.getString("billstatus"))) {
                refused.add(bill.getValue() == null ? "" : bill.getValue());
            }
        }
        if (refused.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("单据%s未审核，不能下推生成报销单。", "ErAIUtils_0", "fi-er-business"),
                String.join(",", refused));
    }

    /** The feature group of the intelligent reimbursement licence. */
    private static final String AI_LICENSE_GROUP = "ESC_AIEXP";

    /**
     * Whether the intelligent reimbursement (assistant) licence is held: the licence service's answer for its
     * feature group.
     */
    public static kd.bos.license.api.LicenseCheckResult hasErAILicense() {
        return kd.bos.servicehelper.license.LicenseServiceHelper.checkPerformGroup(AI_LICENSE_GROUP);
    }

    /** A page of the entity's bill opened for editing, without a screen; its bill is loaded with getModel. */
    public static kd.bos.form.IFormView getView(String entityId) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
        return kd.bos.mvc.SessionManager.getCurrent().createView(parameter);
    }

    /** The view's model with the saved bill of that id loaded into it. */
    public static kd.bos.entity.datamodel.IDataModel getModel(kd.bos.form.IFormView view, Long billId) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        model.load(billId);
        return model;
    }

    /**
     * A new bill of the entity, opened as a page of the session without a screen (its plugins, its new data), for
     * importing invoices into it when no page of the bill is open.
     */
    public static kd.bos.form.IFormView getAddView(String entityId) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        return kd.bos.mvc.SessionManager.getCurrent().createView(parameter);
    }

    // ---- the assistant's page ("er_gpt" control), chat sessions and history ----

    private static final String CHAT_HISTORY = "er_chat_history";
    private static final String PERSONAL_SETTING = "er_ai_personalsetting";
    private static final String WORKBENCH_SETTING = "er_workbench_setting";
    /** The AI platform, a server the app reaches (its assistants, prompts and agents). */
    private static final String GAI_SERVER = "GAI";
    private static final int TITLE_LENGTH = 30;
    private static final int PAGE_SIZE = 20;

    /** Sends data to the assistant's page: the "er_gpt" control gets {"method": method, "data": data}. */
    public static void setErgptData(String method, Object data, kd.bos.form.IFormView view) {
        java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
        params.put("method", method);
        params.put("data", data);
        kd.bos.ext.form.control.CustomControl control = view.getControl("er_gpt");
        control.setData(params);
    }

    /** The page's configuration ("ai.h5.pageconfig", JSON), always with its texts ("i18n"). */
    public static java.util.Map<String, Object> getPageConfig() {
        String configured = ErStdConfig.get("ai.h5.pageconfig");
        java.util.Map<String, Object> config = new java.util.LinkedHashMap<>();
        if (configured != null && !configured.trim().isEmpty()) {
            config.putAll(com.alibaba.fastjson.JSON.parseObject(configured));
        }
        if (!(config.get("i18n") instanceof java.util.Map)) {
            config.put("i18n", new java.util.LinkedHashMap<String, Object>());
        }
        return config;
    }

    /**
     * Keeps what the user sends in the chat ("input", with the "files" he adds) in the session's history
     * (er_chat_history, number: the session "id"); a new session's history is named after its first input. The
     * files are handed back.
     */
    public static void addChatHistoryBill(java.util.Map<String, Object> params, kd.bos.form.IFormView view,
                                          kd.bos.dataentity.RefObject<com.alibaba.fastjson.JSONArray> files) {
        Object given = params.get("files");
        com.alibaba.fastjson.JSONArray fileArray = given instanceof com.alibaba.fastjson.JSONArray ? (com.alibaba.fastjson.JSONArray) given
                : given instanceof String && !((String) given).trim().isEmpty() ? com.alibaba.fastjson.JSON.parseArray((String) given)
                : new com.alibaba.fastjson.JSONArray();
        files.setValue(fileArray);
        Object id = params.get("id");
        String sessionId = id == null || id.toString().trim().isEmpty() ? view.getPageCache().get("sessionId") : id.toString();
        if (sessionId == null || sessionId.trim().isEmpty()) {
            return;
        }
        String input = params.get("input") == null ? "" : params.get("input").toString();
        DynamicObject history = loadHistory(sessionId);
        if (history == null) {
            history = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(CHAT_HISTORY);
            history.set("number", sessionId);
            history.set("name", input.length() > TITLE_LENGTH ? input.substring(0, TITLE_LENGTH) : input);
            history.set("user", kd.bos.context.RequestContext.get().getCurrUserId());
            history.set("createtime", new java.util.Date());
        }
        addMessage(history, "user", input, fileArray.isEmpty() ? "" : fileArray.toJSONString(), null);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /** Keeps the assistant's answer ("content", of the task "taskId") in the history of the session "id". */
    public static void chatHistory(com.alibaba.fastjson.JSONObject args) {
        DynamicObject history = loadHistory(args.getString("id"));
        if (history == null) {
            return;
        }
        addMessage(history, "assistant", args.getString("content"), "", args.getString("taskId"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /** The user's judgement ("feedback") of an answer (the task "taskId", else the last answer) of the session "id". */
    public static void feedback(com.alibaba.fastjson.JSONObject args) {
        DynamicObject history = loadHistory(args.getString("id"));
        if (history == null) {
            return;
        }
        DynamicObject answer = null;
        for (DynamicObject row : history.getDynamicObjectCollection("entryentity")) {
            if ("assistant".equals(row.getString("role")) && (args.getString("taskId") == null
                    || args.getString("taskId").equals(row.getString("taskid")))) {
                answer = row;
            }
        }
        if (answer != null) {
            answer.set("feedback", args.getString("feedback"));
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{history});
        }
    }

    /**
     * The user's sessions, newest first, one page ("pageNo" from 1, "pageSize"), those whose name holds "name"
     * when given: sent to the page as "queryHistory" ({"list": [{id, name, time}], "hasMore"}).
     */
    public static void queryHistory(long userId, kd.bos.form.IFormView view, com.alibaba.fastjson.JSONObject args) {
        java.util.List<QFilter> filters = new java.util.ArrayList<>();
        filters.add(new QFilter("user", "=", userId));
        if (args != null && args.getString("name") != null && !args.getString("name").trim().isEmpty()) {
            filters.add(new QFilter("name", "like", "%" + args.getString("name").trim() + "%"));
        }
        kd.bos.dataentity.entity.DynamicObjectCollection rows = QueryServiceHelper.query(CHAT_HISTORY,
                "number,name,modifytime", filters.toArray(new QFilter[0]), "modifytime desc");
        int pageNo = args == null || args.getInteger("pageNo") == null || args.getInteger("pageNo") < 1 ? 1 : args.getInteger("pageNo");
        int pageSize = args == null || args.getInteger("pageSize") == null || args.getInteger("pageSize") < 1 ? PAGE_SIZE : args.getInteger("pageSize");
        int from = Math.min((pageNo - 1) * pageSize, rows.size());
        int to = Math.min(from + pageSize, rows.size());
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        for (DynamicObject row : rows.subList(from, to)) {
            java.util.Map<String, Object> item = new java.util.LinkedHashMap<>();
            item.put("id", row.getString("number"));
            item.put("name", row.getString("name"));
            item.put("time", row.get("modifytime"));
            list.add(item);
        }
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("list", list);
        data.put("hasMore", to < rows.size());
        setErgptData("queryHistory", data, view);
    }

    /** Deletes the session "id"'s history; the page hears "deleteHistory" with the id and whether it was deleted. */
    public static void deleteHistory(com.alibaba.fastjson.JSONObject args, kd.bos.form.IFormView view) {
        DynamicObject history = loadHistory(args.getString("id"));
        if (history != null && history.getLong("user") != kd.bos.context.RequestContext.get().getCurrUserId()) {
            history = null;
        }
        if (history != null) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(CHAT_HISTORY,
                    new QFilter[]{new QFilter("id", "=", history.getPkValue())});
        }
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("id", args.getString("id"));
        data.put("status", history != null ? "success" : "fail");
        setErgptData("deleteHistory", data, view);
    }

    /** The messages of one of the user's sessions ("id"), sent as "queryHistoryDetail"; another's or none: a tip. */
    public static void queryHistoryDetail(com.alibaba.fastjson.JSONObject args, kd.bos.form.IFormView view, long userId) {
        DynamicObject history = loadHistory(args.getString("id"));
        if (history == null || history.getLong("user") != userId) {
            view.showTipNotification(ResManager.loadKDString("历史对话不存在。", "ErAIUtils_1", "fi-er-business"));
            return;
        }
        java.util.List<java.util.Map<String, Object>> messages = new java.util.ArrayList<>();
        for (DynamicObject row : history.getDynamicObjectCollection("entryentity")) {
            java.util.Map<String, Object> message = new java.util.LinkedHashMap<>();
            message.put("role", row.getString("role"));
            message.put("content", row.getString("content"));
            message.put("files", row.getString("files"));
            message.put("feedback", row.getString("feedback"));
            messages.add(message);
        }
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("id", history.getString("number"));
        data.put("name", history.getString("name"));
        data.put("messages", messages);
        setErgptData("queryHistoryDetail", data, view);
    }

    /**
     * The questions the assistant offers for a topic ("type"; none: all): the configured question list
     * ("ai.h5.questions", JSON [{type, question}]), sent as "question".
     */
    public static void question(com.alibaba.fastjson.JSONObject args, kd.bos.form.IFormView view) {
        String configured = ErStdConfig.get("ai.h5.questions");
        com.alibaba.fastjson.JSONArray all = configured == null || configured.trim().isEmpty()
                ? new com.alibaba.fastjson.JSONArray() : com.alibaba.fastjson.JSON.parseArray(configured);
        String type = args == null ? null : args.getString("type");
        java.util.List<Object> questions = new java.util.ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            com.alibaba.fastjson.JSONObject q = all.getJSONObject(i);
            if (type == null || type.isEmpty() || type.equals(q.getString("type"))) {
                questions.add(q.getString("question"));
            }
        }
        setErgptData("question", questions, view);
    }

    public static void savePersonalPreferences(long userId, String preferences) {
        DynamicObject setting = personalSetting(userId);
        setting.set("preferences", preferences);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    /** The user's preferences for the assistant; empty when he gave none. */
    public static String queryPersonalPreferences(long userId) {
        DynamicObject setting = QueryServiceHelper.queryOne(PERSONAL_SETTING, "preferences",
                new QFilter[]{new QFilter("user", "=", userId)});
        return setting == null || setting.getString("preferences") == null ? "" : setting.getString("preferences");
    }

    /** Keeps the user's settings of the assistant: the given keys replace his earlier ones. */
    public static void savePersonalsetting(long userId, com.alibaba.fastjson.JSONObject param) {
        DynamicObject setting = personalSetting(userId);
        String earlier = setting.getString("setting");
        com.alibaba.fastjson.JSONObject merged = earlier == null || earlier.isEmpty() ? new com.alibaba.fastjson.JSONObject()
                : com.alibaba.fastjson.JSON.parseObject(earlier);
        if (param != null) {
            merged.putAll(param);
        }
        setting.set("setting", merged.toJSONString());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    /** Keeps the menus the user picked for his workbench ("menus": ids in his order). */
    public static void saveWorkbench(long userId, com.alibaba.fastjson.JSONObject args) {
        com.alibaba.fastjson.JSONArray menus = args == null ? null : args.getJSONArray("menus");
        DynamicObject setting = personalSetting(userId);
        setting.set("workbench", menus == null ? "" : menus.toJSONString());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    /**
     * The user's workbench: the audited, enabled menus (er_workbench_setting) in menu order; once he picked his own
     * ("saveWorkbench"), those of them in his order. {"menus": [...], "custom": whether picked}.
     */
    public static java.util.Map<String, Object> workbench(long userId) {
        kd.bos.dataentity.entity.DynamicObjectCollection menus = QueryServiceHelper.query(WORKBENCH_SETTING,
                "id,number,name,menugroup,menugroupname,menutype,supplier,operationtype,icon,color,menuorder",
                new QFilter[]{new QFilter("status", "=", AUDITED), new QFilter("enable", "=", "1")}, "menuorder");
        DynamicObject setting = QueryServiceHelper.queryOne(PERSONAL_SETTING, "workbench",
                new QFilter[]{new QFilter("user", "=", userId)});
        String picked = setting == null ? null : setting.getString("workbench");
        java.util.List<Object> order = picked == null || picked.isEmpty() ? null : com.alibaba.fastjson.JSON.parseArray(picked);
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        for (DynamicObject menu : menus) {
            if (order != null && !order.contains(String.valueOf(menu.get("id"))) && !order.contains(menu.get("id"))) {
                continue;
            }
            java.util.Map<String, Object> item = new java.util.LinkedHashMap<>();
            item.put("id", String.valueOf(menu.get("id")));
            for (String field : new String[]{"number", "name", "menugroup", "menugroupname", "menutype", "supplier",
                    "operationtype", "icon", "color"}) {
                item.put(field, menu.get(field));
            }
            list.add(item);
        }
        if (order != null) {
            list.sort(java.util.Comparator.comparingInt(m -> order.indexOf(m.get("id")) >= 0 ? order.indexOf(m.get("id"))
                    : order.indexOf(Long.valueOf((String) m.get("id")))));
        }
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("menus", list);
        data.put("custom", order != null);
        return data;
    }

    /**
     * The user's overdue loans: his audited daily loans (er_dailyloanbill) with money still to repay
     * ("balanceamount") whose repayment date ("repaymentdate") has passed, oldest first.
     */
    public static java.util.List<java.util.Map<String, Object>> getOverDueList(long userId) {
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(java.util.Calendar.HOUR_OF_DAY, 0);
        day.set(java.util.Calendar.MINUTE, 0);
        day.set(java.util.Calendar.SECOND, 0);
        day.set(java.util.Calendar.MILLISECOND, 0);
        java.util.Date today = day.getTime();
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        for (DynamicObject loan : QueryServiceHelper.query("er_dailyloanbill", "id,billno,description,balanceamount,repaymentdate",
                new QFilter[]{new QFilter("applier", "=", userId), new QFilter("billstatus", "=", AUDITED),
                        new QFilter("balanceamount", ">", java.math.BigDecimal.ZERO),
                        new QFilter("repaymentdate", "<", today)}, "repaymentdate")) {
            java.util.Map<String, Object> item = new java.util.LinkedHashMap<>();
            item.put("id", String.valueOf(loan.get("id")));
            item.put("billno", loan.getString("billno"));
            item.put("description", loan.getString("description"));
            item.put("balanceamount", loan.getBigDecimal("balanceamount"));
            item.put("repaymentdate", loan.get("repaymentdate"));
            list.add(item);
        }
        return list;
    }

    /**
     * The user's to-dos, by the workbench items that open them: bills to hand in ("undoList"), bills on their way
     * ("doingList"), trip orders overdue for reimbursement ("tripOverdue") and overdue loans ("loanOverdue").
     */
    public static java.util.List<java.util.Map<String, Object>> getTodoList(kd.bos.form.IFormView view, long userId) {
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        counts.put("undoList", kd.fi.er.business.workbenches.WorkBenchesMyBillUtil.queryMyBills(userId,
                kd.fi.er.common.enums.MyBillQueryTypeEnum.UNDOLIST, null).size());
        counts.put("doingList", kd.fi.er.business.workbenches.WorkBenchesMyBillUtil.queryMyBills(userId,
                kd.fi.er.common.enums.MyBillQueryTypeEnum.DOINGLIST, null).size());
        counts.put("tripOverdue", new kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper().getOrderToRemind(userId).size());
        counts.put("loanOverdue", getOverDueList(userId).size());
        java.util.List<java.util.Map<String, Object>> todos = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, Integer> count : counts.entrySet()) {
            if (count.getValue() > 0) {
                java.util.Map<String, Object> todo = new java.util.LinkedHashMap<>();
                todo.put("id", count.getKey());
                todo.put("count", count.getValue());
                todos.add(todo);
            }
        }
        return todos;
    }

    // ---- the AI platform ----

    /** Sends a message ("append": added to the answer) to the assistant's session on the AI platform. */
    public static void sendMsgToErAssistantBySessionId(String sessionId, String type, String message,
                                                       com.alibaba.fastjson.JSONObject extra) {
        java.util.Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("sessionId", sessionId);
        request.put("type", type);
        request.put("message", message);
        if (extra != null && !extra.isEmpty()) {
            request.put("extra", extra);
        }
        host.SupplierServer.call(GAI_SERVER, "sendMsg", request);
    }

    /**
     * Runs a prompt of the AI platform on a question with the session's earlier messages; the platform's answer
     * ({"status", "data": {"llmValue"}}), or {"status": false} when it gives none.
     */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String, Object> syncCallUseHistoryMsgGaiPromptService(String sessionId, Long promptId,
                                                                                     String query, java.util.Map<String, String> params) {
        java.util.Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("sessionId", sessionId);
        request.put("promptId", promptId);
        request.put("query", query);
        request.put("params", params);
        Object answer = host.SupplierServer.call(GAI_SERVER, "prompt", request);
        java.util.Map<String, Object> result = new java.util.LinkedHashMap<>();
        if (answer instanceof java.util.Map) {
            result.putAll((java.util.Map<String, Object>) answer);
        } else {
            result.put("status", false);
        }
        return result;
    }

    /** The JSON a model answered: without its thinking ("<think>...</think>") and code fences, from "{" to "}". */
    public static String cleanPromptOutput(String output) {
        if (output == null) {
            return "";
        }
        String value = output;
        int think = value.indexOf("</think>");
        if (think >= 0) {
            value = value.substring(think + "</think>".length());
        }
        value = value.replace("```json", "").replace("```", "").trim();
        int start = value.indexOf('{');
        int end = value.lastIndexOf('}');
        return start >= 0 && end > start ? value.substring(start, end + 1) : value;
    }

    /** Which of the files are invoices and which other attachments, as the AI platform sees them: {"success", "data"}. */
    public static java.util.Map<String, Object> queryClassifyResult(com.alibaba.fastjson.JSONArray files) {
        java.util.Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("files", files);
        Object answer = host.SupplierServer.call(GAI_SERVER, "classify", request);
        java.util.Map<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("success", answer instanceof java.util.List);
        if (answer instanceof java.util.List) {
            result.put("data", new com.alibaba.fastjson.JSONArray((java.util.List<Object>) answer));
        }
        return result;
    }

    /**
     * The weather of a district (its area code) on a day from the weather server: its answer, or
     * {"status": "fail"} when it gives none.
     */
    public static com.alibaba.fastjson.JSONObject buildWeatherJsonObject(String date, String districtId, String extensions,
                                                                         boolean forecast, java.util.Map<String, Object> extra) {
        java.util.Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("date", date);
        request.put("district", districtId);
        request.put("extensions", extensions);
        request.put("forecast", forecast);
        if (extra != null) {
            request.putAll(extra);
        }
        Object answer = host.SupplierServer.call("WEATHER", "weather", request);
        com.alibaba.fastjson.JSONObject weather = new com.alibaba.fastjson.JSONObject(new java.util.LinkedHashMap<>());
        if (answer instanceof java.util.Map) {
            weather.putAll((java.util.Map<String, Object>) answer);
        } else {
            weather.put("status", "fail");
        }
        return weather;
    }

    // ---- pages and travel ----

    /** A mobile list of a bill (on the list form given, else the standard mobile list) for the app, floating. */
    public static kd.bos.list.MobileListShowParameter showMobileList(String billFormId, String formId, String appId,
                                                                      boolean floating) {
        kd.bos.list.MobileListShowParameter parameter = new kd.bos.list.MobileListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(formId == null || formId.isEmpty() ? "bos_moblist" : formId);
        parameter.setAppId(appId);
        parameter.getOpenStyle().setShowType(floating ? kd.bos.form.ShowType.Floating : kd.bos.form.ShowType.Modal);
        return parameter;
    }

    /** The entry prefix of each travel supplier's pages (its control keys are "<prefix>_<operation>"). */
    private static final java.util.Map<String, String> SUPPLIER_KEY_PREFIX = new java.util.HashMap<>();

    static {
        SUPPLIER_KEY_PREFIX.put("CHAILVYIHAO", "travelnoone");
        SUPPLIER_KEY_PREFIX.put("XIECHENG", "corp");
        SUPPLIER_KEY_PREFIX.put("TONGCHENG", "dtg");
        SUPPLIER_KEY_PREFIX.put("ALI", "ali");
        SUPPLIER_KEY_PREFIX.put("QICHENG", "qicheng");
        SUPPLIER_KEY_PREFIX.put("MEIYA", "meiya");
        SUPPLIER_KEY_PREFIX.put("MEITUAN_NEW", "mt");
        SUPPLIER_KEY_PREFIX.put("FANJIA", "fj");
        SUPPLIER_KEY_PREFIX.put("DIDI", "didi");
        SUPPLIER_KEY_PREFIX.put("GAODE", "gaode");
        SUPPLIER_KEY_PREFIX.put("TripBiz", "tripbiz");
        SUPPLIER_KEY_PREFIX.put("CHENGXI", "cx");
    }

    /** The control key of a supplier's page for an operation (e.g. XIECHENG, hotel: corp_hotel); empty when unknown. */
    public static String getControlKey(String supplier, String operationType) {
        String prefix = supplier == null ? null : SUPPLIER_KEY_PREFIX.get(supplier);
        if (prefix == null || operationType == null || operationType.trim().isEmpty()) {
            return "";
        }
        return prefix + "_" + operationType.trim();
    }

    /** Whether booking through the assistant needs a trip request ("ai.h5.needtripreqbill"). */
    public static boolean isNeedTripReqBill() {
        return ErStdConfig.getBoolean("ai.h5.needtripreqbill");
    }

    /**
     * Pushes the source bills to a reimbursement bill through the convert rule and opens each bill made on the
     * mobile; a failed push shows its message.
     */
    public static void pushReimView(java.util.List<Long> srcBillIds, String sourceEntity, String targetEntity,
                                    kd.bos.form.IFormView view) {
        kd.bos.entity.botp.runtime.PushArgs args = new kd.bos.entity.botp.runtime.PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        java.util.List<kd.bos.entity.datamodel.ListSelectedRow> rows = new java.util.ArrayList<>();
        for (Long id : srcBillIds) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(id));
        }
        args.setSelectedRows(rows);
        kd.bos.entity.botp.runtime.ConvertOperationResult result = kd.bos.servicehelper.botp.ConvertServiceHelper.push(args);
        if (!result.isSuccess() || result.getCachePageIds().isEmpty()) {
            view.showErrorNotification(result.getMessage() == null
                    ? ResManager.loadKDString("下推报销单失败。", "ErAIUtils_2", "fi-er-business") : result.getMessage());
            return;
        }
        for (String pageId : result.getCachePageIds()) {
            kd.bos.bill.MobileBillShowParameter parameter = new kd.bos.bill.MobileBillShowParameter();
            parameter.setFormId(targetEntity);
            parameter.setPageId(pageId);
            parameter.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Floating);
            view.showForm(parameter);
        }
    }

    private static DynamicObject loadHistory(String sessionId) {
        if (sessionId == null || sessionId.trim().isEmpty()) {
            return null;
        }
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(CHAT_HISTORY,
                "id,number,name,user,createtime,modifytime,entryentity", new QFilter[]{new QFilter("number", "=", sessionId)});
    }

    private static void addMessage(DynamicObject history, String role, String content, String files, String taskId) {
        kd.bos.dataentity.entity.DynamicObjectCollection entries = history.getDynamicObjectCollection("entryentity");
        DynamicObject row = entries.addNew();
        row.set("seq", entries.size());
        row.set("role", role);
        row.set("content", content);
        row.set("files", files);
        row.set("taskid", taskId);
        history.set("modifytime", new java.util.Date());
    }

    /** The user's row of assistant settings, a new one when he has none. */
    private static DynamicObject personalSetting(long userId) {
        DynamicObject setting = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(PERSONAL_SETTING,
                "id,user,preferences,setting,workbench", new QFilter[]{new QFilter("user", "=", userId)});
        if (setting == null) {
            setting = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PERSONAL_SETTING);
            setting.set("user", userId);
        }
        return setting;
    }
}
