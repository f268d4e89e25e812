/*
 * Brings the outstanding balances of daily loan bills that were raised from the selected travel
 * requests into the clearloanentry rows of the reimbursement bills built by the conversion.
 * beforeBuildRowCondition loads these loan bills into the instance field loanBills, and
 * afterCreateLink reads them later, so the same plugin instance must see both events in that
 * order. afterCreateLink maps each request id to the reimbursement bill that owns a writeoffapply
 * row linked to it, then maps each loan entry to that bill through the entry's sourcebillid. For
 * each eligible loan entry it appends one full-balance clear row with a link back to the loan
 * entry. Both events do nothing when the ismobilepush option variable is true.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 出差申请单下推转单插件：预加载以申请单为来源的借款单，
 * 并在目标单的冲借款分录（clearloanentry）中填充借款余额及关联关系。
 * 移动端下推时不做处理。
 */
public class TripReqInterCarryLoanBillPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(TripReqInterCarryLoanBillPlugin.class);

    /** 借款单查询字段 */
    private static final String LOAN_BILL_SELECT_FIELDS =
        "id,billno,billstatus,applier,bizdate,description,"
        + "expenseentryentity.entrycurrency,expenseentryentity.entrycostdept,"
        + "expenseentryentity.entrycostcompany,expenseentryentity.exchangerate,"
        + "expenseentryentity.orgiexpebalanceamount,expenseentryentity.expebalanceamount,"
        + "expenseentryentity.expenseitem,expenseentryentity.expquotetype,"
        + "expenseentryentity.sourcebillid";

    /** 只处理该状态的借款单 */
    private static final String BILL_STATUS_PAID = "G";

    /** 移动端下推标识变量 */
    private static final String VAR_IS_MOBILE_PUSH = "ismobilepush";

    /**
     * 预加载的借款单集合
     */
    private DynamicObject[] loanBills;

    /**
     * Runs before the source row conditions are built. It is the only place loanBills is assigned,
     * and afterCreateLink depends on it.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);

        // 移动端下推：跳过预加载
        if (isMobilePush()) {
            return;
        }

        // With no selected rows, loanBills keeps its earlier value, which is null on a new
        // instance, so afterCreateLink returns early.
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }

        // 查询申请单关联的借款单
        List<Object> reqBillIds = selectedRows.stream()
            .map(ListSelectedRow::getPrimaryKeyValue)
            .collect(Collectors.toList());

        // The filter matches on the entry-level sourcebillid, so a loan bill is returned if any of
        // its expense entries points at a selected request. Bills of every status are loaded; the
        // billstatus check happens later in fillClearLoanEntries.
        loanBills = BusinessDataServiceHelper.load(
            "er_dailyloanbill",
            LOAN_BILL_SELECT_FIELDS,
            new QFilter[]{
                new QFilter("expenseentryentity.sourcebillid", "in", reqBillIds)
            });

        // The logged count is 0 when the load returned null.
        logger.info("CarryLoanBill: 预加载借款单, reqBillIds={}, loanBills={}",
            reqBillIds, loanBills != null ? loanBills.length : 0);
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);

        // 移动端下推：跳过分录填充
        if (isMobilePush()) {
            return;
        }

        // Covers the mobile case, an empty selection and a query that found no loan bills.
        if (loanBills == null || loanBills.length == 0) {
            return;
        }

        // 获取转换结果：writeoffapply 实体
        ExtendedDataEntity[] writeOffApplyRows =
            e.getTargetExtDataEntitySet().FindByEntityKey("writeoffapply");

        // Rows without a writeoffapply entity produce no clear rows.
        if (writeOffApplyRows == null || writeOffApplyRows.length == 0) {
            return;
        }

        // 获取冲借款分录的 EntryType
        EntryType clearLoanEntryType =
            (EntryType) getTgtMainType().getAllEntities().get("clearloanentry");

        // 获取借款分录的 tableId（用于关联关系）
        Long loanEntryTableId = EntityMetadataCache
            .loadTableDefine("er_dailyloanbill", "expenseentryentity").getTableId();

        // 构建申请单→报销单映射
        Map<Long, DynamicObject> reqBillToReimBill = buildReqBillToReimBillMap(writeOffApplyRows);
        // The map is empty when no writeoffapply link row carries a non-zero source bill id.
        if (reqBillToReimBill.isEmpty()) {
            return;
        }

        // 构建借款分录→报销单映射
        Map<Long, DynamicObject> loanEntryToReimBill = buildLoanEntryToReimBillMap(reqBillToReimBill);
        // The map is empty when none of the loaded loan entries have a sourcebillid that points to
        // a request bill which produced a reimbursement bill.
        if (loanEntryToReimBill.isEmpty()) {
            logger.info("CarryLoanBill: 借款分录未匹配到报销单, reqBillIds={}", reqBillToReimBill.keySet());
            return;
        }

        // 填充冲借款分录
        fillClearLoanEntries(loanEntryToReimBill, clearLoanEntryType, loanEntryTableId);
    }

    /**
     * 判断是否移动端下推。
     *
     * @return true=移动端下推
     */
    private boolean isMobilePush() {
        // A missing variable defaults to an empty string and counts as not mobile; the match on
        // "true" ignores case.
        return "true".equalsIgnoreCase(
            this.getOption().getVariableValue(VAR_IS_MOBILE_PUSH, ""));
    }

    /**
     * 构建申请单ID → 报销单 DynamicObject 的映射。
     *
     * @param writeOffApplyRows writeoffapply 实体行数组
     * @return 映射：申请单ID → 报销单
     */
    private Map<Long, DynamicObject> buildReqBillToReimBillMap(
            ExtendedDataEntity[] writeOffApplyRows) {
        Map<Long, DynamicObject> map = new HashMap<>();
        // The parent of each writeoffapply row is taken to be the reimbursement bill. Every source
        // bill id linked from that row maps to this parent. If two rows link the same request, the
        // row processed last wins.
        for (ExtendedDataEntity applyRow : writeOffApplyRows) {
            DynamicObjectCollection linkRows =
                applyRow.getDataEntity().getDynamicObjectCollection("writeoffapply_lk");
            for (DynamicObject linkRow : linkRows) {
                Long reqBillId = linkRow.getLong("writeoffapply_lk_sbillid");
                // Null or zero ids are skipped, so the map never holds a null key.
                if (reqBillId != null && reqBillId.longValue() != 0L) {
                    // 记录申请单ID → 报销单的映射
                    map.put(reqBillId, (DynamicObject) applyRow.getDataEntity().getParent());
                }
            }
        }
        return map;
    }

    /**
     * 构建借款分录ID → 报销单的映射。
     *
     * @param reqBillToReimBill 申请单→报销单映射
     * @return 映射：借款分录ID → 报销单 DynamicObject
     */
    private Map<Long, DynamicObject> buildLoanEntryToReimBillMap(
            Map<Long, DynamicObject> reqBillToReimBill) {
        Map<Long, DynamicObject> loanEntryToReimBill = new HashMap<>();
        // Entries from loan bills of every status are mapped here, so the map can include entries
        // that fillClearLoanEntries later skips.
        for (DynamicObject loanBill : loanBills) {
            for (DynamicObject loanExpense :
                    loanBill.getDynamicObjectCollection("expenseentryentity")) {
                Long srcBillId = loanExpense.getLong("sourcebillid");
                // Example: loan entry 501 has sourcebillid 100, and request 100 maps to
                // reimbursement bill R, so 501 maps to R. A null sourcebillid finds nothing,
                // because the map has no null key.
                DynamicObject reimBill = reqBillToReimBill.get(srcBillId);
                if (reimBill != null) {
                    loanEntryToReimBill.put((Long) loanExpense.getPkValue(), reimBill);
                }
            }
        }
        return loanEntryToReimBill;
    }

    /**
     * 填充冲借款分录到报销单。
     *
     * <p>核心逻辑：
     * <ol>
     *   <li>遍历状态为 G 的借款单分录</li>
     *   <li>查找借款分录对应的报销单</li>
     *   <li>仅处理有借款余额的分录（orgiexpebalanceamount > 0）</li>
     *   <li>跳过报销单中已存在的借款分录</li>
     *   <li>构建冲借款分录并填充关联关系（clearloanentry_lk）</li>
     * </ol>
     *
     * @param loanEntryToReimBill  借款分录→报销单映射
     * @param clearLoanEntryType   冲借款分录的 EntryType
     * @param loanEntryTableId     借款分录 tableId
     */
    private void fillClearLoanEntries(
            Map<Long, DynamicObject> loanEntryToReimBill,
            EntryType clearLoanEntryType,
            Long loanEntryTableId) {

        // The outer loop drives the result, so clear rows follow the order of the loaded loan
        // bills and their entries.
        for (DynamicObject loanBill : loanBills) {
            // 仅处理状态为 G 的借款单
            if (!BILL_STATUS_PAID.equals(loanBill.getString("billstatus"))) {
                continue;
            }

            for (DynamicObject loanExpense :
                    loanBill.getDynamicObjectCollection("expenseentryentity")) {
                Long loanExpenseId = (Long) loanExpense.getPkValue();

                // 查找对应的报销单
                DynamicObject reimBill = loanEntryToReimBill.get(loanExpenseId);
                if (reimBill == null) {
                    continue;
                }

                // 仅处理有借款余额的分录
                BigDecimal oriBalance = loanExpense.getBigDecimal("orgiexpebalanceamount");
                // A null, zero or negative original-currency balance is skipped. A balance of 0 is
                // skipped, while 300 produces a row.
                if (oriBalance == null || oriBalance.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                // 检查是否已存在该借款分录的冲借款记录
                DynamicObjectCollection clearLoanRows =
                    reimBill.getDynamicObjectCollection("clearloanentry");
                // This matches on reqaccountentryid, which buildClearLoanRow sets to the loan
                // entry's primary key. It therefore stops duplicates both from rows already on the
                // bill and from rows added earlier in this loop.
                boolean exists = clearLoanRows.stream().anyMatch(row ->
                    loanExpenseId.equals(row.getLong("reqaccountentryid")));
                if (exists) {
                    continue;
                }

                // 构建冲借款分录行
                DynamicObject clearRow = buildClearLoanRow(
                    loanBill, loanExpense, clearLoanEntryType, loanEntryTableId);

                // 设置序号
                clearRow.set("seq", clearLoanRows.size() + 1);

                // 添加到报销单
                clearLoanRows.add(clearRow);
            }
        }

        // The count logged is the number of matched loan entries. Entries skipped for status,
        // balance or duplication are still counted.
        logger.info("CarryLoanBill: 填充冲借款分录完成, 匹配到{}条借款分录", loanEntryToReimBill.size());
    }

    /**
     * 构建单条冲借款分录 DynamicObject。
     *
     * @param loanBill             借款单
     * @param loanExpense          借款分录
     * @param clearLoanEntryType   冲借款分录 EntryType
     * @param loanEntryTableId     借款分录 tableId
     * @return 冲借款分录 DynamicObject
     */
    private DynamicObject buildClearLoanRow(
            DynamicObject loanBill,
            DynamicObject loanExpense,
            EntryType clearLoanEntryType,
            Long loanEntryTableId) {

        // The row is created detached from any bill; fillClearLoanEntries sets its seq and adds it
        // to the reimbursement bill.
        DynamicObject row = new DynamicObject(clearLoanEntryType);

        // 借款单基本信息（快照）
        row.set("loanbillno", loanBill.getString("billno"));
        row.set("loanbizdate", loanBill.getDate("bizdate"));
        row.set("loandescription", loanBill.getString("description"));
        row.set("loancurrency", loanExpense.getDynamicObject("entrycurrency"));
        row.set("loanexchangerate", loanExpense.getBigDecimal("exchangerate"));

        // 借款金额（原币/本币）
        BigDecimal oriBalance = loanExpense.getBigDecimal("orgiexpebalanceamount");
        BigDecimal curBalance = loanExpense.getBigDecimal("expebalanceamount");
        row.set("loanoribalanceamount", oriBalance);
        row.set("loanaccbalanceamount", curBalance);

        // 默认冲销金额 = 借款余额（全额冲销）
        row.set("loanclearoriamount", oriBalance);
        row.set("loanclearamount", curBalance);

        // 关联借款分录
        row.set("loanbillid", loanBill.getPkValue());
        // fillClearLoanEntries uses this value as the duplicate key for later rows.
        row.set("reqaccountentryid", loanExpense.getPkValue());
        row.set("srcbilltype", "er_dailyloanbill");

        // 借款分录快照
        row.set("sourceentrycostdept", loanExpense.getDynamicObject("entrycostdept"));
        row.set("sourceentrycostcompany", loanExpense.getDynamicObject("entrycostcompany"));
        row.set("sourceexpenseitem", loanExpense.getDynamicObject("expenseitem"));

        // 填充关联关系（clearloanentry_lk）
        DynamicObjectCollection lkRows = row.getDynamicObjectCollection("clearloanentry_lk");
        // A single link row records the loan entry table id, the loan bill id and the loan entry
        // id as the source of this clear row.
        DynamicObject lkRow = new DynamicObject(lkRows.getDynamicObjectType());
        lkRow.set("seq", 1);
        lkRow.set("clearloanentry_lk_stableid", loanEntryTableId);
        lkRow.set("clearloanentry_lk_sbillid", loanBill.getPkValue());
        lkRow.set("clearloanentry_lk_sid", loanExpense.getPkValue());
        lkRows.add(lkRow);

        return row;
    }
}
