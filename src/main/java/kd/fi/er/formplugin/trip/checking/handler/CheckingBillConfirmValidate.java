/*
 * Runs the front-end checks for a bill-confirm click on a list of monthly checking bills, then
 * starts the confirmation. The handle method works through a fixed chain of checks, and the first
 * failure shows a tip and cancels the click. The checks cover the selection, the stored bills, a
 * single supported service provider, non-blank bill numbers and provider-specific rules. The
 * method then widens the scope to every bill of that provider sharing a derived bill-number prefix
 * and requires all of them to carry status "2". On success it either opens the "er_invoiceconfirm"
 * modal page or shows an OK/Cancel prompt listing the bill numbers, and it cancels the click in
 * both cases.
 */
package kd.fi.er.formplugin.trip.checking.handler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.ExternalConstants;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

/**
 * 月结账单列表 - 账单确认校验逻辑处理器
 * 职责：封装账单确认前的各种前端校验规则，校验通过后弹出确认框或开票确认页面。
 */
public class CheckingBillConfirmValidate {

    /**
     * Shared by every step: tips, the confirm prompt and the modal page are all shown through this
     * view.
     */
    private final IFormView view;
    // 选中行数据，包含选中行的主键信息
    private final ListSelectedRowCollection selectedRows;
    /**
     * Marks the confirm-with-invoice path; openConfirmWithInvoicePage acts only on this value and
     * forwards it as "functionType".
     */
    private static final String CHECK_CONFIRM = "CHECK_CONFIRM";

    /**
     * Holds only the view and the selection, so a new instance is built for each click and handle
     * is called once on it.
     */
    public CheckingBillConfirmValidate(IFormView view, ListSelectedRowCollection selectedRows) {
        this.view = view;
        this.selectedRows = selectedRows;
    }

    /**
     * 账单确认前置校验入口
     * @param evt 按钮点击事件，用于设置 cancel 标志来中断模型流程
     */
    public void handle(BeforeItemClickEvent evt) {
        // 1. 校验选中行是否为空
        if (CollectionUtils.isEmpty(selectedRows)) {
            // Every exit below cancels the event, so the click never proceeds once a tip has been
            // shown.
            showTipAndCancel(evt,
                    ResManager.loadKDString("请选择要执行的数据。", "CheckingBillList_22", "fi-er-formplugin", new Object[0]));
            return;
        }

        // 2. 校验账单是否存在 (基础数据完整性)
        DynamicObjectCollection selectedData = loadSelectedBillData();
        // The selected keys may no longer match any er_checkingbill row, so the query result is
        // checked separately from the selection.
        if (CollectionUtils.isEmpty(selectedData)) {
            showTipAndCancel(evt,
                    ResManager.loadKDString("选择的账单信息不存在。", "CheckingBillList_10", "fi-er-formplugin", new Object[0]));
            return;
        }

        // 3. 校验服务商是否唯一 (不能混合多个服务商操作)
        if (!validateSingleServiceProvider(selectedData)) {
            showTipAndCancel(evt,
                    ResManager.loadKDString("只能同时选择相同服务商的数据。", "CheckingBillList_24", "fi-er-formplugin", new Object[0]));
            return;
        }

        // 4. 校验账单编号非空
        if (hasBlankBillNumber(selectedData)) {
            // This check must run before extractBillPrefixes, which calls contains and substring
            // on billnum without a null check.
            showTipAndCancel(evt,
                    ResManager.loadKDString("存在账单编号为空的数据，请重新选择。", "CheckingBillList_27", "fi-er-formplugin", new Object[0]));
            return;
        }

        // 5. 校验服务商是否在支持列表中
        String serviceProvider = getSingleServiceProvider(selectedData);
        // An empty result from getSingleServiceProvider, when every row has a blank server, is not
        // in the supported list and stops here.
        if (!isSupportedServiceProvider(serviceProvider)) {
            // Looks up the display name of the provider code in er_biz_info; if several rows
            // match, their names are joined with commas.
            String name = getUnsupportedServiceProviderNames(Collections.singleton(serviceProvider));
            showTipAndCancel(evt, String.format(
                    ResManager.loadKDString("%s服务商的月结账单暂不支持账单确认。", "CheckingBillList_25", "fi-er-formplugin", new Object[0]),
                    name));
            return;
        }

        // 6. 提取账单前缀并校验批量操作限制
        Set<String> billPrefixes = extractBillPrefixes(selectedData, serviceProvider);
        
        // 6.1 滴滴特殊校验：不支持批量确认
        if (Supplier.DIDI.name().equals(serviceProvider) && billPrefixes.size() >= 2) {
            showTipAndCancel(evt,
                    ResManager.loadKDString("滴滴服务商的月结账单不支持批量账单确认。", "CheckingBillList_26", "fi-er-formplugin",
                            new Object[0]));
            return;
        }
        
        // 6.2 滴滴特殊校验：用餐预订类型不支持
        if (Supplier.DIDI.name().equals(serviceProvider) && hasMealBooking(selectedData)) {
            showTipAndCancel(evt,
                    ResManager.loadKDString("目前暂不支持滴滴服务类型为“用餐预订”的月结账单进行账单确认。", "CheckingBillList_28",
                            "fi-er-formplugin", new Object[0]));
            return;
        }

        // 6.3 携程特殊校验：配置控制
        if (Supplier.XIECHENG.name().equals(serviceProvider) && !isCtripBillingAllowed()) {
            showTipAndCancel(evt,
                    ResManager.loadKDString("携程服务商的月结账单暂不支持账单确认。", "CheckingBillList_29", "fi-er-formplugin", new Object[0]));
            return;
        }

        // 7. 查询所有受影响的账单（包括未选中的）以进行连带校验
        DynamicObjectCollection allBillData = queryBillsWithSamePrefix(billPrefixes, serviceProvider);
        if (!Supplier.XIECHENG.name().equals(serviceProvider)) {
            filterByExactBillPrefix(allBillData, billPrefixes);
        }
        // The scope query also filters on server, so an empty result means no stored bill matched
        // any prefix for this provider.
        if (CollectionUtils.isEmpty(allBillData)) {
            showTipAndCancel(evt,
                    ResManager.loadKDString("选择的账单信息不存在。", "CheckingBillList_10", "fi-er-formplugin", new Object[0]));
            return;
        }

        // 8. 审核状态校验 (ALI 服务商按费用承担公司分组校验)
        if (Supplier.ALI.name().equals(serviceProvider)) {
            // 8.1 ALI：需按组织分组校验（同组织 AND 同前缀才算连带）
            Set<Long> settleMainIds = (Set<Long>) selectedData.stream().map(obj -> obj.getLong("settlemain")).collect(Collectors.toSet());
            // Confirms that every settlemain id on the selected rows still exists as a bos_org
            // record.
            DynamicObjectCollection orgData = QueryServiceHelper.query("bos_org", "id", new QFilter[]{
                    new QFilter("id", "in", settleMainIds)});
            Set<Long> dbOgrId = (Set<Long>) orgData.stream().filter(obj -> obj.get("id") != null).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            // Any id missing from bos_org makes the found set smaller than the requested set, and
            // the sizes then differ.
            if (CollectionUtils.isEmpty(orgData) || dbOgrId.size() != settleMainIds.size()) {
                showTipAndCancel(evt,
                        ResManager.loadKDString("部分数据组织数据为空，请检查数据。", "CheckingBillConfirmOp_Not_Data_1", "fi-er-formplugin", new Object[0]));
                return ;
            }
            // Drops same-prefix bills paid by other companies, so only bills sharing both prefix
            // and settlemain are checked and confirmed together.
            allBillData.removeIf(obj -> !settleMainIds.contains(obj.getLong("settlemain")));
            if (hasAliGroupWithUnaudited(allBillData)) {
                showTipAndCancel(evt,
                		ResManager.loadKDString("已审核的月结账单才允许确认，账单编号前缀相同并且费用承担公司相同的月结账单必须都为已审核才允许同时被确认。", "CheckingBillConfirmOp_2", "fi-er-opplugin",
                                new Object[0]));
                return;
            }

        } else {
            // 8.2 其他服务商：同前缀的账单必须都为已审核
            if (hasUnauditedBills(allBillData)) {
                showTipAndCancel(evt,
                        ResManager.loadKDString("已审核的月结账单才允许确认，账单编号前缀相同的月结账单必须都为已审核才允许同时被确认。", "CheckingBillConfirmOp_1", "fi-er-formplugin",
                                new Object[0]));
                return;
            }
        }

        // 9. 构造确认信息
        String billNumDisplay = (String) allBillData.stream().map(obj -> obj.getString("billnum")).collect(Collectors.joining(" \n"));

        // 10. 检查是否需要开票确认
        if (requiresInvoiceConfirmation(serviceProvider)) {
            // 需要开票确认：打开专门页面
            openConfirmWithInvoicePage(new StringBuilder(billNumDisplay), 
                    allBillData, 
                    Collections.singletonList(serviceProvider), 
                    CHECK_CONFIRM);
            // The click is cancelled because the modal page carries on the confirmation; the
            // selected provider is passed as a one-element list.
            evt.setCancel(true);
        } else {
            // 弹出通用确认框
            String title = ResManager.loadKDString("即将确认以下账单。", "CheckingBillList_11", "fi-er-formplugin", new Object[0]);
            // The "ok" callback id is how this prompt's answer reaches the view's confirm-callback
            // handling; cancelling the click leaves the confirmation to that answer.
            view.showConfirm(title, billNumDisplay, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("ok"));
            evt.setCancel(true);
        }
    }

    // --- 以下为私有辅助方法 ---

    private void showTipAndCancel(BeforeItemClickEvent evt, String msg) {
        view.showTipNotification(msg);
        evt.setCancel(true);
    }

    private DynamicObjectCollection loadSelectedBillData() {
        // Uses only the primary keys of the selection; the bill fields come from a fresh query so
        // that the checks see stored values.
        QFilter filter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        return QueryServiceHelper.query("er_checkingbill", "billnum,server,operationtype,id,settlementamount,billstatusname,settlemain",
                new QFilter[] { filter });
    }

    private boolean validateSingleServiceProvider(DynamicObjectCollection data) {
        // Rows with an empty server are ignored, so a mix of one provider and blank servers still
        // counts as a single provider.
        return data.stream().map(obj -> obj.getString("server"))
                .filter(StringUtils::isNotEmpty)
                .distinct().count() <= 1;
    }

    private boolean hasBlankBillNumber(DynamicObjectCollection data) {
        return data.stream().anyMatch(obj -> StringUtils.isBlank(obj.getString("billnum")));
    }

    private  String getSingleServiceProvider(DynamicObjectCollection data) {
        // Returns the first non-empty server, or "" when none is found;
        // validateSingleServiceProvider has already ensured at most one distinct value.
        return data.stream().map(obj -> obj.getString("server"))
                .filter(StringUtils::isNotEmpty).findFirst().orElse("");
    }

    private  boolean isSupportedServiceProvider(String server) {
        // 支持的服务商列表
        return Arrays
                .asList(Supplier.CHAILVYIHAO.name(), Supplier.DIDI.name(), Supplier.XIECHENG.name(), Supplier.MEIYA.name(), Supplier.TONGCHENG.name(),
                        Supplier.MEITUAN_NEW.name(), Supplier.ALI.name())
                .contains(server);
    }

    private  String getUnsupportedServiceProviderNames(Set<String> servers) {
        QFilter filter = new QFilter("number", "in", servers);
        DynamicObjectCollection result = QueryServiceHelper.query("er_biz_info", "name", new QFilter[] { filter });
        return (String) result.stream().map(obj -> obj.getString("name")).collect(Collectors.joining(","));
    }

    private boolean hasMealBooking(DynamicObjectCollection data) {
        // The comparison ignores case and is made against the literal "8".
        return data.stream().anyMatch(obj -> "8".equalsIgnoreCase(obj.getString("operationtype")));
    }

    private  boolean isCtripBillingAllowed() {
        // The setting is read with 1 as the fallback, and 1 is rejected, so confirmation is
        // allowed only when the value is set to 2 or 3.
        int val = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
        return val == 2 || val == 3;
    }

    private Set<String> extractBillPrefixes(DynamicObjectCollection data, String serverName) {
        Set<String> prefixes = new HashSet<>(16);
        for (DynamicObject obj : data) {
            String bill = obj.getString("billnum");
            // A hyphen takes priority for every provider: "ABC-01" gives prefix "ABC" even for
            // XIECHENG or ALI.
            if (bill.contains("-")) {
                prefixes.add(bill.substring(0, bill.indexOf("-")));
            } else if (serverName.equals(Supplier.XIECHENG.name())) {
                // For a hyphen-free XIECHENG number that starts with a business-type code T, every
                // occurrence of T is replaced by the LIKE wildcard, so "T123" becomes "%123".
                for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                    if (bill.startsWith(businessType)) {
                        bill = bill.replace(businessType, "%");
                    }
                }
                // The XIECHENG prefix is the whole rewritten number, which already holds its own
                // wildcard; queryBillsWithSamePrefix therefore adds none for this provider.
                prefixes.add(bill);
            } else if (Supplier.ALI.name().equals(serverName)) {
                // ALI：取下划线之前的部分作为前缀
                if (bill.contains("_")) {
                    // For example, "X_2" gives prefix "X"; a number without an underscore is used
                    // as its own prefix.
                    prefixes.add(bill.substring(0, bill.indexOf("_")));
                } else {
                    prefixes.add(bill);
                }
            } else {
                prefixes.add(bill);
            }
        }
        return prefixes;
    }

    private  DynamicObjectCollection queryBillsWithSamePrefix(Set<String> prefixes, String server) {
        // Starts from a condition that is always false, so each prefix can be OR-ed on; an empty
        // prefix set therefore matches no bill.
        QFilter filter = new QFilter("1", "=", 0);
        for (String prefix : prefixes) {
            if (Supplier.XIECHENG.name().equals(server)) {
                filter = filter.or(QFilter.like("billnum", prefix));
            } else {
                // "ABC" becomes LIKE "ABC%", which matches "ABC-01" and "ABC-02" as well as any
                // other number starting with "ABC".
                filter = filter.or(QFilter.like("billnum", prefix + "%"));
            }
        }
        QFilter serverFilter = new QFilter("server", "=", server);
        // Adds formid and currency, which the selection query lacks; the invoice page receives
        // this collection as "checkingBills".
        return QueryServiceHelper.query("er_checkingbill", "billnum,server,billstatusname,settlemain,settlementamount,operationtype,formid,currency",
                new QFilter[] { filter, serverFilter });
    }

    private boolean hasUnauditedBills(DynamicObjectCollection data) {
        // Any status other than "2" on any bill in scope blocks the whole confirmation.
        return data.stream().anyMatch(obj -> !"2".equals(obj.getString("billstatusname")));
    }

    private  boolean hasAliGroupWithUnaudited(DynamicObjectCollection data) {
        // Groups the bills by paying company; the result is true as soon as one group holds a bill
        // whose status is not "2".
        Map<Long, List<DynamicObject>> grouped = data.stream().collect(Collectors.groupingBy(obj -> obj.getLong("settlemain")));
        for (List<DynamicObject> group : grouped.values()) {
            if (group.stream().anyMatch(obj -> !"2".equals(obj.getString("billstatusname")))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 过滤：仅保留前缀完全匹配的账单（去除半角 - 或半角 _ 后的前缀）
     */
    private void filterByExactBillPrefix(DynamicObjectCollection data, Set<String> prefixes) {
        // 提取实际的前缀（半角 - 或半角 _ 之前的部分），用于严格比较
        data.removeIf(obj -> {
            String bill = obj.getString("billnum");
            // 与 extractBillPrefixes 一致：优先取半角 - 之前的部分，ALI 再取半角 _ 之前的部分
            String prefix = bill.contains("-") ? bill.substring(0, bill.indexOf("-"))
                    : Supplier.ALI.name().equals(obj.getString("server")) && bill.contains("_")
                            ? bill.substring(0, bill.indexOf("_")) : bill;
            return !prefixes.contains(prefix);
        });
    }
    
    /**
     * 检查服务商是否需要进入开票确认页面
     */
    private boolean requiresInvoiceConfirmation(String server) {
        // Only MEIYA and TONGCHENG can use the invoice page, and only when their own setting
        // equals "1"; every other provider gets the plain prompt.
        if (Supplier.MEIYA.name().equals(server)) {
            return "1".equals(TripSyncConfigUtil
                    .getTripsyncSettingByKey("Meiya_bill_confirmation_method"));
        } else if (Supplier.TONGCHENG.name().equals(server)) {
            return "1".equals(TripSyncConfigUtil
                    .getTripsyncSettingByKey("Tongcheng_bill_confirmation_method"));
        }
        return false;
    }
    
    /**
     * 打开账单确认及申请开票页面
     */
    private void openConfirmWithInvoicePage(StringBuilder billNums, 
            DynamicObjectCollection data, 
            List<String> serverList, 
            String type) {
        // Any other type value opens nothing, and the caller has already cancelled the click.
        if (CHECK_CONFIRM.equals(type)) {
            String server = serverList.get(0);
            FormModel formModel = new FormModel("er_invoiceconfirm",
                    ResManager.loadKDString("账单确认及申请开票", "ConfirmInvoice_0", "fi-er-formplugin", new Object[0]), "1", true);
            // The page opens as a modal; all bill data and the joined numbers travel in the custom
            // parameters, so the page needs no further query here.
            formModel.setShowType(ShowType.Modal);
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("billnums", billNums.toString());
            customParam.put("checkingBills", data);
            customParam.put("server", server);
            customParam.put("functionType", type);
            formModel.setCustomParam(customParam);
            ShowPageUtils.showPage(formModel, this.view, null);
        }
    }
}
