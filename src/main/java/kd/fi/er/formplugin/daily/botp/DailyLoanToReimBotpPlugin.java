/*
 * Converts daily loan bills (er_dailyloanbill) into reimbursement bills and carries the loans'
 * upstream apply-bill expenses into the reimbursement's write-off of applications.
 * beforeBuildRowCondition finds the apply bills behind the selected loans and picks a
 * LoanPushCarryBillHandler for their bill type. The handler then fills applyBillExpenses, and the
 * push is blocked if nothing is left to reimburse. afterCreateLink reads the handlers and expenses
 * collected there, so it does nothing unless the earlier event set them. It marks each
 * writeoffmoney row and passes the linked source ids to the handler, which builds the
 * writeoffapply rows.
 */
package kd.fi.er.formplugin.daily.botp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.formplugin.daily.botp.factory.LoanPushCarryBillFactory;
import kd.fi.er.formplugin.daily.botp.factory.LoanPushCarryBillHandler;

/**
 * 借款下推报销单
 */
public class DailyLoanToReimBotpPlugin extends AbstractToReimburseBotpPlugin {
    /**
     * 核销申请分录类型
     */
    private EntryType offEntryType;
    /**
     * 申请单行
     */
    private List<DynamicObject> applyBillExpenses = new ArrayList<>();
    /**
     * 上游申请单类型
     */
    private final String[] applyBillTypeList = {"ocmem_marketcost_apply", "er_dailyapplybill"};
    /**
     * 申请单处理类
     */
    private LoanPushCarryBillHandler handler;
    /**
     * 各申请单处理类对应的申请单行
     */
    private final Map<LoanPushCarryBillHandler, List<DynamicObject>> handlerApplyBillExpenses = new LinkedHashMap<>();

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Each selected primary key is cast to Long when the array is built, so keys of any other
        // type throw ClassCastException.
        List<Object> pkLists = selectedRows.stream().map((v) -> v.getPrimaryKeyValue()).collect(Collectors.toList());
        Set<Long> applyBillIds = new HashSet<>();
        Map<LoanPushCarryBillHandler, Set<Long>> handlerApplyBillIds = new LinkedHashMap<>();
        if (pkLists != null && pkLists.size() > 0) {
            Long[] pkArray = new Long[pkLists.size()];
            int index = 0;
            for (Object pk : pkLists) {
                pkArray[index] = (Long) pk;
                index++;
            }
            // 获取关联的申请单号
            Map<String, HashSet<Long>> sourceBillMap =
                BFTrackerServiceHelper.findSourceBills("er_dailyloanbill", pkArray);
            // Only source-bill types listed in applyBillTypeList count. Each matching type's ids
            // are kept with the handler for that type.
            for (Map.Entry<String, HashSet<Long>> entry : sourceBillMap.entrySet()) {
                String key = entry.getKey();
                Set<Long> ids = entry.getValue();
                if (Lists.newArrayList(applyBillTypeList).contains(key)) {
                    handler = LoanPushCarryBillFactory.getHandler(key);
                    if (handler != null && !ids.isEmpty()) {
                        handlerApplyBillIds.computeIfAbsent(handler, k -> new HashSet<>()).addAll(ids);
                    }
                    applyBillIds.addAll(ids);
                }
            }
        }
        if (!applyBillIds.isEmpty() && !handlerApplyBillIds.isEmpty()) {
            // Each handler loads its apply bills' expense rows, which are also added to the
            // applyBillExpenses field, and returns false when those apply bills have no balance left.
            boolean applyBillBalanceFlag = false;
            for (Map.Entry<LoanPushCarryBillHandler, Set<Long>> handlerEntry : handlerApplyBillIds.entrySet()) {
                List<DynamicObject> expenses = new ArrayList<>();
                applyBillBalanceFlag |= handlerEntry.getKey().buildApplyBillExpenses(expenses, handlerEntry.getValue());
                handlerApplyBillExpenses.put(handlerEntry.getKey(), expenses);
                applyBillExpenses.addAll(expenses);
            }
            if (!applyBillBalanceFlag) {
                e.setCustFilterDesc(
                    ResManager.loadKDString("借款单上游的申请单已经报完，不能再进行报销。", "DailyLoanToReimBotpPlugin_0",
                        "fi-er-formplugin"));
                // The push is restricted to rows with billstatus '-1', both as an expression and
                // as a QFilter, and the custom description tells the user the upstream apply bills
                // are already fully reimbursed.
                e.setCustFilterExpression(" billstatus = '-1' ");
                QFilter qFilter = new QFilter("billstatus", "=", "-1");
                e.getCustQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        //获取核销费用
        ExtendedDataEntity[] expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey("writeoffmoney");
        // Nothing is done without collected expenses, target write-off money rows, or a handler;
        // all three come from beforeBuildRowCondition.
        if (applyBillExpenses == null || applyBillExpenses.isEmpty() || expenseRows == null || expenseRows.length < 1 || handlerApplyBillExpenses.isEmpty()) {
            return;
        }
        // The target's writeoffapply entry type is passed to the handler so that it can create new
        // rows of that type.
        offEntryType = (EntryType) getTgtMainType().getAllEntities().get("writeoffapply");
        List<Long> sourceIds = new ArrayList<>();
        List<Long> sourceBillIds = new ArrayList<>();
        Map<Long, DynamicObject> mapSourceIdToReimburseBills = new HashMap<>();
        for (ExtendedDataEntity expenseRow : expenseRows) {
            //设置核销的来源为申请单
            expenseRow.setValue("sourcesign", 1);
            DynamicObjectCollection linkRows =
                expenseRow.getDataEntity().getDynamicObjectCollection("writeoffmoney_lk");
            for (DynamicObject linkRow : linkRows) {
                Long sourceId = linkRow.getLong("writeoffmoney_lk_sid");
                // Link rows with a null or zero source id are skipped, so they add no entry to any
                // of the three collections.
                if (sourceId == null || sourceId.compareTo(Long.valueOf("0")) == 0) {
                    continue;
                }
                sourceIds.add(sourceId);
                sourceBillIds.add(linkRow.getLong("writeoffmoney_lk_sbillid"));
                // The parent of a write-off money row is the target reimbursement bill. If two
                // link rows share a source id, the later row's bill replaces the earlier one in
                // the map.
                mapSourceIdToReimburseBills.put(sourceId, (DynamicObject) expenseRow.getDataEntity().getParent());
            }
        }
        //构建核销申请行
        for (Map.Entry<LoanPushCarryBillHandler, List<DynamicObject>> handlerEntry : handlerApplyBillExpenses.entrySet()) {
            if (!handlerEntry.getValue().isEmpty()) {
                handlerEntry.getKey().builderWriteOffRows(handlerEntry.getValue(), sourceIds, sourceBillIds, mapSourceIdToReimburseBills, offEntryType);
            }
        }
    }
}
