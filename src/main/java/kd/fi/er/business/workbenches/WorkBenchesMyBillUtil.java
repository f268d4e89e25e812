package kd.fi.er.business.workbenches;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.enums.MyBillQueryTypeEnum;

/**
 * "My bills" of the workbench: the expense bills a user applies for that are still to hand in or on their way,
 * as cards, filter options and pages, and the submit and delete of such bills from the workbench.
 */
public class WorkBenchesMyBillUtil {

    /** The expense bills the workbench lists. */
    static final List<String> BILL_FORMS = Arrays.asList("er_dailyreimbursebill", "er_tripreimbursebill",
            "er_publicreimbursebill", "er_dailyloanbill", "er_tripreqbill", "er_dailyapplybill");

    private static final int PAGE_SIZE = 10;
    private static final int CARD_SIZE = 3;

    /** The counts of the bills to hand in and on their way, with the newest bills to hand in. */
    public static JSONObject getMyBillCard(IFormView view, long userId) {
        List<Map<String, Object>> undo = queryMyBills(userId, MyBillQueryTypeEnum.UNDOLIST, null);
        List<Map<String, Object>> doing = queryMyBills(userId, MyBillQueryTypeEnum.DOINGLIST, null);
        JSONObject card = new JSONObject(new LinkedHashMap<>());
        card.put("undoCount", undo.size());
        card.put("doingCount", doing.size());
        card.put("list", new ArrayList<>(undo.subList(0, Math.min(CARD_SIZE, undo.size()))));
        return card;
    }

    /** The filter options of a list ("1": to hand in, else on their way): its status and the bill forms. */
    public static Map<String, Object> getMyBillFilterStaticResource(String status) {
        Map<String, Object> resource = new LinkedHashMap<>();
        resource.put("status", status);
        List<Map<String, Object>> forms = new ArrayList<>();
        for (String form : BILL_FORMS) {
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("value", form);
            DynamicObject meta = QueryServiceHelper.queryOne("bos_formmeta", "name",
                    new QFilter[]{new QFilter("number", "=", form)});
            option.put("name", meta == null || meta.getString("name") == null ? form : meta.getString("name"));
            forms.add(option);
        }
        resource.put("formTypes", forms);
        return resource;
    }

    /**
     * One page of a list of the user's bills. The parameters (JSON) may give "formType" (one bill form),
     * "pageNo" (from 1) and "pageSize"; unpaged, the whole list. The page holds "total", "pageNo", "hasMore" and
     * "list".
     */
    public static Map<String, Object> getMyBillList(IFormView view, long userId, String params,
                                                    MyBillQueryTypeEnum type, boolean paged) {
        JSONObject p = params == null ? new JSONObject() : JSON.parseObject(params);
        List<Map<String, Object>> bills = queryMyBills(userId, type, p.getString("formType"));
        int pageNo = p.getInteger("pageNo") == null || p.getInteger("pageNo") < 1 ? 1 : p.getInteger("pageNo");
        int pageSize = p.getInteger("pageSize") == null || p.getInteger("pageSize") < 1 ? PAGE_SIZE : p.getInteger("pageSize");
        int from = paged ? Math.min((pageNo - 1) * pageSize, bills.size()) : 0;
        int to = paged ? Math.min(from + pageSize, bills.size()) : bills.size();
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("total", bills.size());
        page.put("pageNo", pageNo);
        page.put("hasMore", to < bills.size());
        page.put("list", new ArrayList<>(bills.subList(from, to)));
        return page;
    }

    /**
     * Submits ("todoCommit") or deletes ("todoDelete") the bills given ([{"formType", "id", "formNo"}]). Until
     * the user has confirmed ("ignorewarn"), the confirmation is asked (its answer comes back to the plugin under
     * the event's name, with the bills); then each form's bills are operated on and the outcome goes to the page.
     */
    public static void operateMyBill(String eventName, IFormView view, JSONArray billParam, Map<String, String> option,
                                     AbstractFormPlugin plugin) {
        if (billParam == null || billParam.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择单据。", "WorkBenchesMyBillUtil_0", "fi-er-business"));
            return;
        }
        boolean delete = "todoDelete".equals(eventName);
        if (!"true".equals(option.get("ignorewarn"))) {
            String message = String.format(delete
                    ? ResManager.loadKDString("确定删除选中的%s张单据吗？", "WorkBenchesMyBillUtil_1", "fi-er-business")
                    : ResManager.loadKDString("确定提交选中的%s张单据吗？", "WorkBenchesMyBillUtil_2", "fi-er-business"),
                    billParam.size());
            view.showConfirm(message, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(eventName, plugin), new HashMap<>(), billParam.toJSONString());
            return;
        }
        Map<String, List<Object>> idsByForm = new LinkedHashMap<>();
        for (int i = 0; i < billParam.size(); i++) {
            JSONObject bill = billParam.getJSONObject(i);
            if (!BILL_FORMS.contains(bill.getString("formType"))) {
                continue;
            }
            idsByForm.computeIfAbsent(bill.getString("formType"), k -> new ArrayList<>()).add(Long.valueOf(bill.getString("id")));
        }
        OperateOption operateOption = OperateOption.create();
        option.forEach(operateOption::setVariableValue);
        List<Object> done = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        long userId = RequestContext.get().getCurrUserId();
        for (Map.Entry<String, List<Object>> form : idsByForm.entrySet()) {
            List<Object> own = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(form.getKey(), "id",
                    new QFilter[]{new QFilter("id", "in", form.getValue()), new QFilter("applier", "=", userId)})) {
                own.add(row.get("id"));
            }
            if (own.isEmpty()) {
                continue;
            }
            OperationResult result = OperationServiceHelper.executeOperate(delete ? "delete" : "submit", form.getKey(),
                    own.toArray(), operateOption);
            done.addAll(result.getSuccessPkIds());
            result.getAllErrorOrValidateInfo().forEach(info -> errors.add(info.getMessage()));
        }
        Map<String, Object> outcome = new LinkedHashMap<>();
        outcome.put("success", done);
        outcome.put("errors", errors);
        ErAIUtils.setErgptData(eventName, outcome, view);
    }

    /** The user's bills of the list (one form or all), newest first. */
    public static List<Map<String, Object>> queryMyBills(long userId, MyBillQueryTypeEnum type, String formType) {
        List<Map<String, Object>> bills = new ArrayList<>();
        for (String form : BILL_FORMS) {
            if (formType != null && !formType.isEmpty() && !formType.equals(form)) {
                continue;
            }
            for (DynamicObject row : QueryServiceHelper.query(form, "id,billno,billstatus,description,createtime",
                    new QFilter[]{new QFilter("applier", "=", userId),
                            new QFilter("billstatus", "in", Arrays.asList(type.getBillStatus()))})) {
                Map<String, Object> bill = new LinkedHashMap<>();
                bill.put("id", String.valueOf(row.get("id")));
                bill.put("formType", form);
                bill.put("formNo", row.getString("billno"));
                bill.put("status", row.getString("billstatus"));
                bill.put("description", row.getString("description"));
                bill.put("createtime", row.get("createtime"));
                bills.add(bill);
            }
        }
        bills.sort(Comparator.comparing((Map<String, Object> b) -> b.get("createtime") instanceof java.util.Date
                ? ((java.util.Date) b.get("createtime")).getTime() : 0L).reversed());
        return bills;
    }
}
