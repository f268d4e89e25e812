/*
 * Links expense detail rows to invoice rows on the PC daily reimbursement form, either through the
 * shared relate service or by matching the invoice numbers typed on each expense row. The
 * number-based path first checks the whole bill: the invoice entry must not be empty, numbers on
 * unlinked rows must not hit a duplicated invoice number, and every such number must exist. Only
 * then does it walk each expense row. For each row it rebuilds the rows in "invoiceandexpense",
 * writes the joined invoice numbers and codes back onto the row, and refreshes the link flags and
 * the invoice amounts. Clicking an expense row selects its linked invoice rows.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.relate.service.InvoiceRelateHandleService;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.BeforeCreateInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForDailyReimPCWithoutExpenseItem extends AbstractImportInvoiceNonautoPCPlugin implements RowClickEventListener{


    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCWithoutExpenseItem.class);

    /**
     * Runs the parent handling first, then handles the two pairs of toolbar keys: the "mapinvoice"
     * keys open the generic relate service, and the "mapinvoicebyinvoiceno" keys run number-based
     * matching; other keys are left to the parent.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(itemKey, "mapinvoice") || StringUtils.equalsIgnoreCase(itemKey, "mapinvoiceentry")) {
            // 关联费用
            InvoiceRelateHandleService relateHandleService = new InvoiceRelateHandleService(this.getView());
            relateHandleService.handle();
        } else if (StringUtils.equalsIgnoreCase(itemKey, "mapinvoicebyinvoiceno") || StringUtils.equalsIgnoreCase(itemKey, "mapinvoicebyinvoicenoentr")) {
            // 根据发票号码关联费用
            mapExpenseEntryAndInvoiceEntryByInvoiceNo();
        }
    }

    /**
     * 初始化界面补充
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        // The parent must finish loading the view before the invoice validation summary is
        // refreshed from it.
        super.loadAfterProcessUpdateView();
        updateInvoiceValidateSummary(this.getView());
    }

    // 点击费用明细行时选中关联的发票分录
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only grid clicks on the daily reimbursement expense entry with a non-null selection
        // trigger the selection of related invoice rows; clicks on other entries are ignored.
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) source;
            String entryKey = grid.getEntryKey();
            int[] rowIndexs = grid.getSelectRows();
            if (StringUtils.equals(entryKey,BillOfInvoice.DailyReimburseBill.getExpenseEntryEntityName())
                    && rowIndexs!=null){
                RelateExpenseOrTripItemAndInvoiceUtil.selectedRelateInvoiceEntryByClickExpenseEntry(this.getView(),BillOfInvoice.DailyReimburseBill);
            }
        }
    }

    /**
     * 根据发票号码进行 费用与发票的关联
     */
    private void mapExpenseEntryAndInvoiceEntryByInvoiceNo(){
        // On a blank-number or empty-invoice bill the method stops before any relation row is
        // touched.
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection expenseEntryDOs = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection("expenseentryentity");
        boolean noInvoiceNos = expenseEntryDOs.stream().allMatch(entry -> StringUtils.isBlank(entry.getString("invoiceno_entry")));
        DynamicObjectCollection invoiceEntryDOs = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection("invoiceentry");
        if (noInvoiceNos || invoiceEntryDOs.isEmpty()){
            // 费用明细中发票号码全部为空或发票分录为空，直接返回
            this.getView().showTipNotification(ResManager.loadKDString("费用明细与发票信息无相同的发票号，请进行手动关联。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_7", "fi-er-formplugin", new Object[0]));
            return ;
        }
        // Invoice numbers are trimmed so that "001 " and "001" count as the same key. For example,
        // invoice rows ["A","B","A"] give the counter {A:2, B:1}, so the set collect holds {A}.
        List<String> invoiceNoList = invoiceEntryDOs.stream().map(entry -> entry.getString("invoiceno").trim()).collect(Collectors.toList());
        Map<String, Integer> invoiceNoCounter = Maps.newHashMap();
        // 统计出现次数大于1的发票号码
        invoiceNoList.forEach(invoiceNoItem -> invoiceNoCounter.put(invoiceNoItem, invoiceNoCounter.getOrDefault(invoiceNoItem, 0) + 1));
        Set<String> collect = invoiceNoCounter.entrySet().stream().filter(entry -> entry.getValue() > 1).map(entry -> entry.getKey()).collect(Collectors.toSet());

        // 收集未关联的费用明细中填写的发票号码
        DynamicObjectCollection invoceAndExpenseDOs = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection("invoiceandexpense");
        // Only expense rows whose primary key has no row in "invoiceandexpense" take part in the
        // duplicate and existence checks below. Their comma-separated numbers are split and
        // trimmed here.
        Set<Long> collectExpenseEntryIds = invoceAndExpenseDOs.stream().map(entry -> entry.getLong("expenseentryid")).collect(Collectors.toSet());
        Set<String> collectInvoiceNos = expenseEntryDOs.stream()
                .filter(entry -> !collectExpenseEntryIds.contains(entry.getPkValue()) && StringUtils.isNotBlank(entry.getString("invoiceno_entry")))
                .flatMap(entry -> Arrays.stream(entry.getString("invoiceno_entry").split(",")))
                .map(String::trim)
                .collect(Collectors.toSet());
        // The result is copied into a HashSet so that the removeAll below works on a set that can
        // be changed.
        collectInvoiceNos = Sets.newHashSet(collectInvoiceNos);
        if (!collect.isEmpty()){
            // 发票列表中存在相同的发票号码
            boolean containDupInvoice = collectInvoiceNos.stream().anyMatch(invoiceNoItem -> collect.contains(invoiceNoItem.trim()));
            log.info("相同的发票号码为: "+collect);
            if (containDupInvoice){
                this.getView().showTipNotification(ResManager.loadKDString("费用明细与发票信息无相同的发票号，请进行手动关联。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_7", "fi-er-formplugin", new Object[0]));
                return ;
            }
        }
        // The numbers that remain after removing every known invoice number are the ones with no
        // invoice row. They are all reported in one message, and nothing is linked.
        collectInvoiceNos.removeAll(invoiceNoCounter.keySet());
        if (!collectInvoiceNos.isEmpty()){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("以下发票号码在发票分录中找不到对应发票，请修改后再关联： %1$s。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_8", "fi-er-formplugin", new Object[0]), StringUtils.join(collectInvoiceNos,",")));
            return ;
        }

        // 更新发票id与费用id的关联，并且同步费用行关联的发票信息
        long[] expenseEntryIds = ORM.create().genLongIds(this.getView().getEntityId(), expenseEntryDOs.size());
        // Every expense row is processed, including rows that are already linked. A row with a
        // blank number gets an empty invoice list, so its old relation rows are removed and its
        // source is set to Manual. If a later row fails, the rows handled before it keep their new
        // links.
        for (int i = 0; i < expenseEntryDOs.size(); i++) {
            DynamicObject expenseEntryDO = expenseEntryDOs.get(i);
            Long expenseEntryId = (Long) expenseEntryDO.getPkValue();
            if (Objects.equals(expenseEntryId, 0L)){
                // 分录未保存,生成新的值
                expenseEntryDO.set("id", expenseEntryIds[i]);
                expenseEntryId = expenseEntryIds[i];
            }
            List<Long> invoiceEntryIds = Lists.newArrayList();
            String unionInvoiceNos = expenseEntryDO.getString("invoiceno_entry");
            if (StringUtils.isNotBlank(unionInvoiceNos)) {
                for (String invoiceNo : unionInvoiceNos.split(",")) {
                    invoiceNo = invoiceNo.trim();
                    // Each trimmed number resolves to the first invoice row with that number; a
                    // number not found ends the whole run with a tip naming it.
                    Long invoiceEntryIdByInvoiceNo = getInvoiceEntryIdByInvoiceNo(invoiceEntryDOs, invoiceNo);
                    if (invoiceEntryIdByInvoiceNo == null) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("以下发票号码在发票分录中找不到对应发票，请修改后再关联： %1$s。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_8", "fi-er-formplugin", new Object[0]), invoiceNo));
                        return;
                    }
                    invoiceEntryIds.add(invoiceEntryIdByInvoiceNo);
                }
            }
            // 校验关联的发票类型是否一致
            if (!checkIsAllowMapTripOrExpenseEntry(invoiceEntryIds)) {
                // The row number in the message is one-based, so the first expense row is reported
                // as row 1.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行费用明细必须对应同一类型发票。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_3", "fi-er-formplugin", new Object[0]), i + 1));
                return;
            }

            // 更新数据
            mapExpenseEntryAndInvoiceEntryBy(Collections.singletonList(expenseEntryId),invoiceEntryIds);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("票号自动关联成功。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_4", "fi-er-formplugin", new Object[0]));
    }


    /**
     * Does a linear scan that compares trimmed numbers on both sides and returns the primary key
     * of the first match, or null when no invoice row carries that number.
     */
    public static Long getInvoiceEntryIdByInvoiceNo(DynamicObjectCollection invoiceEntrys, String invoiceNo) {
        DynamicObject invoiceEntry = invoiceEntrys.stream()
                .filter(entry -> StringUtils.equals(entry.getString("invoiceno").trim(), invoiceNo.trim()))
                .findFirst().orElse(null);
        return invoiceEntry == null?null:(Long)invoiceEntry.getPkValue();
    }


    /**
     * 关联费用明细与发票信息 并且同步到发票号码与发票代码上
     */
    private void mapExpenseEntryAndInvoiceEntryBy(List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {

        // Rebuilds the links for the given expense ids. Their existing relation rows are deleted
        // first, and one new row is then created for every expense and invoice pair. For example,
        // one expense with invoices [11, 12] ends up with two rows, (e, 11) and (e, 12).
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 读取费用明细与发票关联信息
        // Read before the rows are rebuilt, so that invoices which lose a link are refreshed too.
        InvoiceUtils2.clearCacheRelation();
        Map<Long, InvoiceRelation> oldExpenseRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(this.getView(), RelationMainView.VIEW_EXPENSE);

        // 需要更新明细发票、费用关联表
        DynamicObjectCollection invoiceAndExpenseEntrys = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection("invoiceandexpense");
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection expenseEntryDOs = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection("expenseentryentity");
        // The indexes are gathered first and then deleted in one call, so that deleting rows
        // inside the loop cannot shift the positions still being scanned.
        List<Integer> needDelIndexs = Lists.newArrayList();
        for (int i = 0; i < invoiceAndExpenseEntrys.size(); i++) {
            if (expenseEntryIds.contains(invoiceAndExpenseEntrys.get(i).getLong("expenseentryid"))){
                needDelIndexs.add(i);
            }
        }
        // 删除指定行
        this.getModel().deleteEntryRows("invoiceandexpense", needDelIndexs.stream().mapToInt(Integer::intValue).toArray());
        for (int i = 0; i < expenseEntryIds.size(); i++) {
            for (int j = 0; j < invoiceEntryIds.size(); j++) {
                int newRowIndex = this.getModel().createNewEntryRow("invoiceandexpense");
                this.getModel().setValue("expenseentryid", expenseEntryIds.get(i), newRowIndex);
                this.getModel().setValue("invoiceentryid", invoiceEntryIds.get(j), newRowIndex);
                if (this.getModel().getProperty("invoiceexpserialno") != null){
                    Long invoiceEntryId = invoiceEntryIds.get(j);
                    invoiceEntrys.stream().filter(entry -> invoiceEntryId.equals(entry.getPkValue())).findFirst()
                            .ifPresent(entry -> this.getModel().setValue("invoiceexpserialno", entry.get("serialno"), newRowIndex));
                }
            }
        }
        // 同步发票号码与发票代码到费用明细上
        String unionInvoiceCode = invoiceEntrys.stream().filter(entry -> invoiceEntryIds.contains(entry.getPkValue())).map(entry -> entry.getString("invoicecode")).collect(Collectors.joining(","));
        String unionInvoiceNo = invoiceEntrys.stream().filter(entry -> invoiceEntryIds.contains(entry.getPkValue())).map(entry -> entry.getString("invoiceno")).collect(Collectors.joining(","));
        // An empty invoice list marks the row as manually entered; any linked invoice marks it as
        // coming from the invoice cloud.
        ItemFrom itemFrom = invoiceEntryIds.isEmpty() ? ItemFrom.Manual : ItemFrom.InvoiceCloud;
        for (int rowIndex = 0; rowIndex < expenseEntryDOs.size(); rowIndex++) {
            DynamicObject expenseEntryDO = expenseEntryDOs.get(rowIndex);
            // Rows are matched by primary key, so the value assigned to unsaved rows in the
            // calling loop must already be set on the row for it to be updated here.
            if (expenseEntryIds.contains(ErCommonUtils.getPk(expenseEntryDO))){
                this.getModel().setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo), rowIndex);
                this.getModel().setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode), rowIndex);
                // 清空费用明细发票超标
                InvoiceOffsetUtils.setModelValue(this.getModel(), BillExpenseInfoFildKeyType.DailyReimburse, rowIndex, 0);
                // 按关联发票的实际数量同步来源标识
                this.getModel().setValue("itemfrom", itemFrom.getValue(), rowIndex);
            }
        }

        // 需要更新费用明细-是否关联发票
        RelateExpenseOrTripItemAndInvoiceUtil.updateIsMapExpense(this.getView(), dataEntity);
        // 清空本地缓存数据
        InvoiceUtils2.clearCacheRelation();
        Set<Long> mayUpdateInvoiceSet = new HashSet<>();
        // The invoices to refresh are those named by each expense row's relation group plus the
        // newly linked ids, so that invoices which lost or gained a link both have their current
        // expense amount recalculated.
        for (Long expenseEntryId : expenseEntryIds) {
            InvoiceRelation relation = oldExpenseRelationGroup.get(expenseEntryId);
            if (relation == null){
                continue;
            }
            Set<Long> oldInvoiceHeadIdSet = relation.getOtherViewIds();
            if (CollectionUtils.isEmpty(oldInvoiceHeadIdSet)){
                continue;
            }
            mayUpdateInvoiceSet.addAll(oldInvoiceHeadIdSet);
        }
        mayUpdateInvoiceSet.addAll(invoiceEntryIds);

        // 更新发票信息
        RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmountByInvoiceId(this.getView(), mayUpdateInvoiceSet);
    }


    /**
     * Returns a new public-reimbursement import service each time; it is used before invoices are
     * created during import.
     */
    @Override
    public BeforeCreateInvoiceService getBeforeCreateInvoiceService(InvoiceContext invoiceContext) {
        // 用于导入发票
        return new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext);
    }
}
