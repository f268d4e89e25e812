/*
 * Handles invoice and expense events for the checking payment bill. The field mapping and expense
 * entry key come from CheckingPayInvoiceMappingType. Removing expenses or invoices finds the
 * linked "invoiceandexpense" rows, and for invoices also the "invoiceitementry" rows, by id. It
 * turns those ids into row indexes and deletes them inside a beginInit/endInit pair. It then
 * clears the InvoiceUtils2 index and relation caches. Before invoices are deleted, their numbers
 * are removed from the expense rows. Clicking an invoice number opens the invoices whose numbers
 * the row lists.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class CheckingPayAction extends CommonAction {

    public CheckingPayAction(IFormView formView, String pluginName) {
        super(formView, pluginName);
    }

    @Override
    public InvoiceBillMappingType getFieldMappingType() {
        return CheckingPayInvoiceMappingType.getInvoiceBillMappingType();
    }

    @Override
    public String getEntryKey() {
        // The expense entry key is read from the checking payment mapping type, so both always
        // agree.
        return getFieldMappingType().expenseEntityKey;
    }


    @Override
    public void deleteNonAutoRelationWhenDelExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        //删除费用时，需要删除相关联的手工匹配的发票
        if (MapUtils.isEmpty(deleteExpenseRelationMap)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        // The map keys are expense entry ids; relation rows are matched on their "expenseentryid".
        Set<Long> expenseIdSet = deleteExpenseRelationMap.keySet();
        //获取关联关系表需要删除的关联关系id
        Set<Long> invoiceAndExpenseIds = invoiceAndExpense.stream().filter(relation -> expenseIdSet.contains(relation.getLong("expenseentryid")))
                .map(relation -> (Long) relation.getPkValue()).collect(Collectors.toSet());
        // Row indexes are looked up before any row is removed, so they still match the entry.
        int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", invoiceAndExpenseIds);
        //删除关联关系表数据
        model.beginInit();
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();
        //清空缓存
        InvoiceUtils2.clearIndexesCache("invoiceandexpense");
        InvoiceUtils2.clearCacheRelation();

    }

    /**
     * 删除发票时，删除支票无法获取明细，合并的发票【同一个汇总的发票信息一样】
     *
     * @param view                     表单视图
     * @param deleteInvoiceRelationMap 删除的发票
     */
    @Override
    public void deleteNonAutoRelationWhenDelInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        //删除发票时，需要删除相关联的关联关系表
        if (MapUtils.isEmpty(deleteInvoiceRelationMap)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        //删除自动匹配的关联关系表
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        // The keys are invoice entry ids; item rows are matched on "invoiceheadentryid" and
        // relation rows on "invoiceentryid".
        Set<Long> invoiceIdSet = deleteInvoiceRelationMap.keySet();
        //待删除的发票明细
        Set<Long> invoiceItemIds = invoiceItemEntry.stream()
                .filter(invoiceItem -> invoiceIdSet.contains(invoiceItem.getLong("invoiceheadentryid")))
                .map(relation -> (Long) relation.getPkValue())
                .collect(Collectors.toSet());
        //获取关联关系表需要删除的关联关系id
        Set<Long> invoiceAndExpenseIds = invoiceAndExpense.stream().filter(relation -> invoiceIdSet.contains(relation.getLong("invoiceentryid")))
                .map(relation -> (Long) relation.getPkValue()).collect(Collectors.toSet());
        // Both index sets are taken before either entry is changed, so neither depends on the
        // other's deletion.
        int[] invoiceItemIndex = InvoiceUtils2.getIndexes(model, "invoiceitementry", invoiceItemIds);
        int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", invoiceAndExpenseIds);
        //删除自动匹配的关联关系
        model.beginInit();
        model.deleteEntryRows("invoiceitementry", invoiceItemIndex);
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();
        //清空缓存
        InvoiceUtils2.clearIndexesCache("invoiceitementry");
        InvoiceUtils2.clearIndexesCache("invoiceandexpense");
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * 支票发票删除，需要删除费用上的发票号码
     *
     * @param view          表单视图
     * @param needDelRowIds 需要删除的发票
     */
    @Override
    public void beforeDeleteInvoice(IFormView view, int[] needDelRowIds) {
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceEntries = model.getEntryEntity("invoiceentry");
        //支票付款单费用明细
        DynamicObjectCollection entryEntities = model.getEntryEntity("entryentity");
        // needDelRowIds holds row indexes into "invoiceentry", not ids; each invoice number is
        // compared with every expense row.
        for (int index : needDelRowIds) {
            DynamicObject invoiceentry = invoiceEntries.get(index);
            String invoiceno = invoiceentry.getString("invoiceno");
            //循环比对发票号码是否在费用明细上面
            for (DynamicObject entryentity : entryEntities) {
                String ticketnum = entryentity.getString("ticketnum");
                // A match on "ticketnum" clears the upload and match flags on that expense row.
                if (StringUtils.equals(invoiceno, ticketnum)) {
                    //将费用单标记更新为未自动匹配
                    entryentity.set("isuploadinvoicecloud", false);
                    entryentity.set("match", false);
                }
                //清除差旅单上面的发票，发票的序列号
                if (entryentity.getBoolean("travelbill") && StringUtils.equals(invoiceno, entryentity.getString("invoicenum"))) {
                    entryentity.set("invoicenum", "");
                    entryentity.set("invoicenum_tag", "");
                }

            }
        }
        //删除非差旅单的发票号码
        delNotTravelBillData(needDelRowIds, invoiceEntries, entryEntities);
    }

    //支票付款单，删除发票时，清除费用明细上的发票号码
    private void delNotTravelBillData(int[] deleteIndex, DynamicObjectCollection invoiceentries,
                                      DynamicObjectCollection entryentities) {
        //获取所有的非差旅单
        List<DynamicObject> notTravelBills = entryentities.stream()
                .filter(dynamicObject -> !dynamicObject.getBoolean("travelbill"))
                .collect(Collectors.toList());
        // With no non-travel rows nothing is done; otherwise the loop below walks only the
        // non-travel rows.
        if (CollectionUtils.isEmpty(notTravelBills)) {
            return;
        }
        //删除所有的非差旅单发票信息
        for (int index : deleteIndex) {
            DynamicObject invoiceentry = invoiceentries.get(index);
            String invoiceno = invoiceentry.getString("invoiceno");
            for (DynamicObject entry : notTravelBills) {
                //所有非差旅单的发票号码
                String invoicenum = entry.getString("invoicenum_tag");
                //如果发票号码为空，则将费用单标记更新为未自动匹配
                if (StringUtils.isEmpty(invoicenum)) {
                    // A row with an empty tag has its upload and match flags reset.
                    entry.set("isuploadinvoicecloud", false);
                    entry.set("match", false);
                } else if (invoicenum.contains(invoiceno)) {
                    // The tag is a comma-separated number list; contains is only a substring test,
                    // so exact removal happens on the split list. E.g. tag "A1,A2" and deleted
                    // number "A1" give [A2]; deleting "A" passes contains but removes nothing, and
                    // the same values are written back.
                    String[] invoiceNums = invoicenum.split(",");
                    List<String> invoiceNumList = new ArrayList<>(Arrays.asList(invoiceNums));
                    //移除待删除的发票号码
                    invoiceNumList.remove(invoiceno);
                    // Once the last number is removed, both the shown number and the tag are
                    // blanked.
                    if (CollectionUtils.isEmpty(invoiceNumList)) {
                        //移除了所有发票
                        entry.set("invoicenum", "");
                        entry.set("invoicenum_tag", "");
                    } else {
                        // The first remaining number becomes the shown "invoicenum", and the tag
                        // is rebuilt from the rest, e.g. [A2, A3] gives "A2" and "A2,A3".
                        entry.set("invoicenum", invoiceNumList.get(0));
                        entry.set("invoicenum_tag", String.join(",", invoiceNumList));
                    }
                }
            }
        }

    }

    @Override
    public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex) {
        // The superclass handling runs first; only the "invoicenum" field gets the extra
        // invoice-list behavior.
        super.invoiceHyperLinkClick(plugin, fieldName, rowIndex);
        if ("invoicenum".equals(fieldName)) {
            //支票付款单点击发票超链接打开发票夹子界面
            IFormView view = plugin.getView();
            IDataModel model = view.getModel();
            DynamicObjectCollection invoiceEntry = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
            // With no invoices on the bill, nothing is opened.
            if (invoiceEntry.isEmpty()) {
                return;
            }
            Object costCompany = model.getValue("company");
            // The clicked row's tag supplies the numbers to show; a null tag would fail at split.
            String invoicenumTag = (String) model.getValue("invoicenum_tag", rowIndex);
            String[] arr = invoicenumTag.split(",");
            // Serial numbers are collected for every invoice whose number is an exact item of the
            // tag list.
            Set<String> serialNos = invoiceEntry.stream()
                    .filter(dynamicObject -> Arrays.asList(arr).contains(dynamicObject.getString("invoiceno")))
                    .map(dynamicObject -> dynamicObject.getString("serialno"))
                    .collect(Collectors.toSet());
            // Mobile views get the invoice cloud config of the bill's company; PC views get the
            // model and the company primary key.
            if (view instanceof IMobileView) {
                ShowInvoiceCloudPageUtil.showAllInvoiceList(plugin,
                        KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), serialNos);
            } else {
                ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos,
                        ErCommonUtils.getPk(costCompany));
            }
        }
    }

}
