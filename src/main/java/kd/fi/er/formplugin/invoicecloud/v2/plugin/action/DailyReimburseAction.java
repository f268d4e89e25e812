/*
 * Connects invoice handling to the daily reimbursement bill, working on four entries of one data
 * model: the expense rows (the mapping's expense entry key), "invoiceentry", "invoiceitementry"
 * and the relation entry "invoiceandexpense". Each deletion goes through model.deleteEntryRows and
 * is then followed by clearing InvoiceUtils2's per-entry index cache and its cached relation, so
 * later index and relation lookups are rebuilt from the rows that remain. Field edits on invoice
 * rows go through propertyChanged to small handlers that recalculate the dependent amounts, mostly
 * only for rows that did not come from the invoice cloud. Clicking an expense row's invoice number
 * link or invoice image finds that row's related invoices in the relation group and opens their
 * serial numbers with the cost company's invoice cloud configuration.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Most overrides call the CommonAction version first and then add steps for this bill, so the base
 * behaviour always runs before the bill-specific part.
 */
public class DailyReimburseAction extends CommonAction {

    public DailyReimburseAction(IFormView formView, String pluginName) {
        super(formView, pluginName);
    }

    @Override
    public InvoiceBillMappingType getFieldMappingType() {
        // Every key lookup in this class starts here: the expense entry key and the cost company
        // key both come from this mapping, which is fetched again on each call.
        return DailyReimburseInvoiceMappingType.getInvoiceBillMappingType();
    }

    @Override
    public String getEntryKey() {
        return getFieldMappingType().expenseEntityKey;
    }

    @Override
    public List<DynamicObject> getExpenseEntryDetails(IFormView view) {
        // Returns the model's rows for the mapping's expense entry key through an unchecked cast
        // to a list.
        return (List<DynamicObject>) view.getModel().getEntryEntity(getEntryKey());
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first, so the multi-reimburse control is updated against the rows
        // that were just bound.
        super.afterBindData(e);
        //处理分摊控件
        updateMultiReimburseControl(formView.getModel());
    }

    @Override
    public void updateGoodsName(IFormView view) {
        IDataModel model = view.getModel();
        // Forms that do not have the expensegoodsname field are left unchanged.
        if (model.getProperty("expensegoodsname") == null) {
            return;
        }
        DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection invoiceItemDOs = model.getEntryEntity("invoiceitementry");
        // Pks equal to 0 are dropped from the invoice id set, so invoice items whose
        // invoiceheadentryid is 0 never match. The map below keeps only items of invoices still
        // present, with a nonzero itementryid and a non-blank goodsname, keyed by itementryid.
        // When several items point at the same expense row, the first goods name met is kept.
        Set<Long> existInvoiceIds = invoiceEntryDOs.stream()
            .map(entry -> (Long) entry.getPkValue())
            .filter(id -> !Objects.equals(id, 0l))
            .collect(Collectors.toSet());
        //分录id和商品说明对照
        Map<Long, String> expenseEntryIdToGoodName = invoiceItemDOs.stream()
            .filter(entry -> existInvoiceIds.contains(entry.getLong("invoiceheadentryid"))
                && !Objects.equals(entry.getLong("itementryid"), 0l)
                && StringUtils.isNotBlank(entry.getString("goodsname")))
            .collect(Collectors.toMap(entry -> entry.getLong("itementryid"), entry -> entry.getString("goodsname"), (existing, newValue)->existing));
        //填充
        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity("expenseentryentity");
        for (int i = 0; i < expenseEntryDOs.size(); i++) {
            DynamicObject dynamicObject = expenseEntryDOs.get(i);

            //拆分线的发票关联id可能为0，用splitline来关联
            Long expenseEntryId;
            // A split line takes its key from its splitline text, parsed as a Long, and not from
            // its own pk. A splitline that is not numeric makes Long.valueOf throw
            // NumberFormatException.
            if(dynamicObject.getBoolean("invoicefromparent")){
                expenseEntryId=Long.valueOf(dynamicObject.getString("splitline"));
            }else{
                expenseEntryId=(Long) dynamicObject.getPkValue();
            }
            String goodName = expenseEntryIdToGoodName.get(expenseEntryId);
            // Every row is written, and rows with no match get "" so an old name is cleared.
            // Example: an item with itementryid 5 and goodsname "A" under an invoice that is still
            // present gives row pk 5 the name "A", while row pk 6 gets "".
            model.setValue("expensegoodsname", StringUtils.defaultIfBlank(goodName, ""), i);
        }
    }

    @Override
    public void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {
        // An empty set returns at once. The set is matched against each row's pk, and the matching
        // indexes are collected before anything is deleted.
        if (needDeleteItemEntryIds.isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection entry = model.getEntryEntity(getEntryKey());
        List<Integer> deleteIndexList = new ArrayList<>();
        for (int entryIndex = 0; entryIndex < entry.size(); entryIndex++) {
            DynamicObject dynamicObject = entry.get(entryIndex);
            if (dynamicObject != null && needDeleteItemEntryIds.contains(dynamicObject.getPkValue())) {
                deleteIndexList.add(entryIndex);
            }
        }
        if (deleteIndexList.isEmpty()) {
            return;
        }
        // All matched indexes are passed in one call instead of deleting rows one at a time, since
        // each single deletion would shift the indexes collected after it.
        int[] deleteIndex = deleteIndexList.stream().mapToInt(Integer::intValue).toArray();
        // Once rows are gone, the cached row indexes for this entry and the cached relation no
        // longer fit the model, so both are cleared right after the delete.
        model.deleteEntryRows(getEntryKey(), deleteIndex);
        //下标清空
        InvoiceUtils2.clearIndexesCache(getEntryKey());
        //关联关系清空
        InvoiceUtils2.clearCacheRelation();
    }

    @Override
    public void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> adjustModels, boolean needAdjustAmount) {
        // For each expense row whose pk is a key of adjustModels, subtracts the model's amounts
        // from the row's current amounts. When needAdjustAmount is false, only the invoice link
        // and the invoice number are written.
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(getEntryKey());
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject dynamicObject = entryEntity.get(index);
            Object pkValue = dynamicObject.getPkValue();
            // The lookup uses the row pk object as the key, so rows whose pk is not in the map are
            // skipped.
            if (adjustModels.containsKey(pkValue)) {
                AdjustItemEntryModel adjustModel = adjustModels.get(pkValue);

                if (needAdjustAmount) {
                    //总金额
                    BigDecimal oldTotalAmount = (BigDecimal) model.getValue("expenseamount", index);
                    //税额
                    BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", index);
                    //费用金额
                    BigDecimal oldExcludeTaxAmount = (BigDecimal) model.getValue("orientryamount", index);
                    //抵扣税额
                    BigDecimal oldDeductibleTax = (BigDecimal) model.getValue("deductibletax", index);
                    //费用清单来源
                    if (StringUtils.isNotEmpty(adjustModel.getItemFrom())) {
                        setValueIfExist(model, "itemfrom", adjustModel.getItemFrom(), index);
                    }
                    //总金额
                    if (adjustModel.getTotalAmount() != null) {
                        // The total amount is not clamped and can go below zero. Example:
                        // expenseamount 100 minus a model total of 130 gives -30.
                        BigDecimal newTotalAmount = oldTotalAmount.subtract(adjustModel.getTotalAmount());
                        setValueIfExist(model, "expenseamount", newTotalAmount, index);
                    }
                    //税率
                    if (adjustModel.getTaxRate() != null) {
                        // The model's rate is scaled by 100 before it is stored. Example: 0.13
                        // becomes 13.00.
                        setValueIfExist(model, "taxrate", BigDecimal.valueOf(100l).multiply(adjustModel.getTaxRate()), index);
                    }
                    //税额
                    if (adjustModel.getTaxAmount() !=  null) {
                        BigDecimal newTaxAmount = oldTaxAmount.subtract(adjustModel.getTaxAmount());
                        // The tax is clamped at zero. Example: a taxamount of 5 minus a model tax
                        // of 8 gives -3, so 0 is stored.
                        if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                            setValueIfExist(model, "taxamount", BigDecimal.ZERO, index);
                        } else {
                            setValueIfExist(model, "taxamount", newTaxAmount, index);
                        }
                    }
                    // 费用金额(不含税)
                    if (adjustModel.getExcludeTaxAmount() != null) {
                        // The amount excluding tax is clamped at zero in the same way as the tax.
                        BigDecimal newExcludeTaxAmount = oldExcludeTaxAmount.subtract(adjustModel.getExcludeTaxAmount());
                        if (newExcludeTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                            setValueIfExist(model, "orientryamount", BigDecimal.ZERO, index);
                        } else {
                            setValueIfExist(model, "orientryamount", newExcludeTaxAmount, index);
                        }
                    }
                    // 机建费
                    if (adjustModel.getAirportConstructionFee() != null) {
                        // The airport construction fee is set directly from the model, not
                        // subtracted from the old value.
                        setValueIfExist(model, "airportconstructionfee", adjustModel.getAirportConstructionFee(), index);
                    }
                    // 抵扣税额
                    if (adjustModel.getDeductibleTax() != null) {
                        // The deductible tax is the old value minus the model's deductible tax,
                        // clamped at zero.
                        BigDecimal newDeductibleTax = oldDeductibleTax.subtract(adjustModel.getDeductibleTax());
                        if (newDeductibleTax.compareTo(BigDecimal.ZERO) < 0) {
                            setValueIfExist(model, "deductibletax", BigDecimal.ZERO, index);
                        } else {
                            setValueIfExist(model, "deductibletax", newDeductibleTax, index);
                        }
                    }
                    //费用类型分录，如果费用类型允许抵扣，则按发票的是否抵扣勾选
                    boolean offset = false;
                    // Offset is true only when the row's expense item has an offset property that
                    // is true and the model is also marked offset. A missing expense item or a
                    // missing property leaves it false.
                    DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", index);
                    if (expenseItem != null && expenseItem.containsProperty("offset")) {
                        offset = expenseItem.getBoolean("offset") && adjustModel.isOffset();
                    }
                    setValueIfExist(model, "offset", offset, index);
                    //是否专票
                    setValueIfExist(model, "is_special_invoice", adjustModel.isSpecialType(), index);
                    //发票类型
                    setValueIfExist(model, "invoicetypeitem", StringUtils.defaultString(adjustModel.getInvoiceTypeNo(), ""), index);
                    //发票类型id
                    setValueIfExist(model, "invoicetypeiditem", adjustModel.getInvoiceTypeId(), index);
                    //商品说明
                    setValueIfExist(model, "expensegoodsname", StringUtils.defaultString(adjustModel.getGoodsName(), ""), index);
                }
                // 发票链接
                setValueIfExist(model, "invoicelink", InvoiceUtils.getLimitedInvoiceCode(adjustModel.getUnionInvoiceCode()), index);
                // 发票号码
                setValueIfExist(model, "invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(adjustModel.getUnionInvoiceNo()), index);
            }
        }
    }

    @Override
    public void autoDeleteInvoiceExpenseItem(IFormView view) {
        // Removes every expense row whose itemfrom equals the ItemFrom.InvoiceCloud value. Rows
        // are found by pk through InvoiceUtils2.getIndexes, and the caches are cleared only when
        // something was deleted.
        IDataModel model = view.getModel();
        //发票带回添加
        DynamicObjectCollection entryEntity = model.getEntryEntity(getEntryKey());

        // 费用明细id
        Set<Long> pkSet = entryEntity.stream()
                .filter(item -> ItemFrom.InvoiceCloud.getValue().equals(item.getString("itemfrom")))
                .map(item -> (Long) item.getPkValue())
                .collect(Collectors.toSet());

        int[] deleteIndex = InvoiceUtils2.getIndexes(model, getEntryKey(), pkSet);
        if (deleteIndex.length > 0) {
            model.deleteEntryRows(getEntryKey(), deleteIndex);
            //下标清空
            InvoiceUtils2.clearIndexesCache(getEntryKey());
            //关联关系清空
            InvoiceUtils2.clearCacheRelation();
        }
    }

    @Override
    public void deleteNonAutoRelationWhenDelInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        // A null or empty map returns at once. The map's keys are the deleted invoice entry ids.
        if (MapUtils.isEmpty(deleteInvoiceRelationMap)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        DynamicObjectType invoiceExpenseType = invoiceAndExpense.getDynamicObjectType();
        // 删除的发票
        Set<Long> invoiceIdSet = deleteInvoiceRelationMap.keySet();
        // 发票明细
        Set<Long> invoiceItemIdSet = invoiceItemEntry.stream()
                .filter(invoiceItem -> invoiceIdSet.contains(invoiceItem.getLong("invoiceheadentryid")))
                .map(relation -> (Long) relation.getPkValue())
                .collect(Collectors.toSet());
        int[] invoiceItemIndex = InvoiceUtils2.getIndexes(model, "invoiceitementry", invoiceItemIdSet);
        // 关联关系
        Set<Long> relationIdSet = invoiceAndExpense.stream()
                .filter(relation -> {
                    if (invoiceIdSet.contains(relation.getLong("invoiceentryid"))) {
                        // The property check lets forms whose relation type has no
                        // invoiceexpisunbind field delete every matching relation. Where the field
                        // exists, relation rows flagged as unbound are kept.
                        if (invoiceExpenseType.getProperty("invoiceexpisunbind") != null) {
                            return !relation.getBoolean("invoiceexpisunbind");
                        }
                        return true;
                    }
                    return false;
                })
                .map(relation -> (Long) relation.getPkValue())
                .collect(Collectors.toSet());
        // Both index arrays are computed before either deletion. Each array refers to its own
        // entry, so deleting from one entry does not shift the indexes of the other.
        int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", relationIdSet);

        // Both deletions run inside one beginInit/endInit bracket.
        model.beginInit();
        model.deleteEntryRows("invoiceitementry", invoiceItemIndex);
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();

        // Both entries lost rows, so both index caches are cleared, and then the relation cache.
        InvoiceUtils2.clearIndexesCache("invoiceitementry");
        InvoiceUtils2.clearIndexesCache("invoiceandexpense");

        InvoiceUtils2.clearCacheRelation();
    }

    @Override
    public void deleteNonAutoRelationWhenDelExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        // A null or empty map returns at once. The keys are expense entry ids, and only relation
        // rows whose expenseentryid is one of them are deleted; invoice items are left untouched.
        if (MapUtils.isEmpty(deleteExpenseRelationMap)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");

        Set<Long> expenseIdSet = deleteExpenseRelationMap.keySet();
        Set<Long> relationIdSet = invoiceAndExpense.stream()
                .filter(relation -> expenseIdSet.contains(relation.getLong("expenseentryid")))
                .map(relation -> (Long) relation.getPkValue())
                .collect(Collectors.toSet());
        int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", relationIdSet);

        model.beginInit();
        // Uses the same beginInit/endInit bracket as the invoice-side deletion.
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();
        //下标
        InvoiceUtils2.clearIndexesCache("invoiceandexpense");
        //关联关系
        InvoiceUtils2.clearCacheRelation();
    }

    @Override
    public void updateInvoiceDetails_auto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        super.updateInvoiceDetails_auto(view, deleteExpenseRelationMap);
        // Runs after the base update, with the same map of deleted expense relations.
        calPoolReimburseAmountAfterDeleteExpense(view, deleteExpenseRelationMap);

    }

    @Override
    public void updateInvoiceDetails_nonauto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        // Same order as the auto case: base update first, then the pool amount recalculation for
        // the deleted expense relations.
        super.updateInvoiceDetails_nonauto(view, deleteExpenseRelationMap);
        IDataModel model = view.getModel();
        calPoolReimburseAmountAfterDeleteExpense(view, deleteExpenseRelationMap);
    }

    @Override
    public void deleteNonAutoInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        // The base deletion and expense adjustment run first, so the control update and the pool
        // recalculation see the rows after deletion.
        super.deleteNonAutoInvoiceItemAndAdjustExpense(view, deleteInvoiceRelationMap);
        IDataModel dataModel = view.getModel();

        //删除的发票可能还关联其他费用，所以需要全部重新计算
        updateMultiReimburseControl(dataModel);

        calPoolReimburseAmountAfterDeleteInvoice(view, deleteInvoiceRelationMap);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first ChangeData is read, so the change set is expected to hold at least one
        // entry, and all handlers use its row index. Each handler checks the field name itself. A
        // "totalamount" change is handled twice: first by totalAmountChanged, then by
        // invoiceTotalAmountChanged.
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        //总金额-关联改动金额范围
        totalAmountChanged(e, name, rowIndex);
        //发票分录税额关联修改报销不含税
        invoiceTaxChanged(e, name, rowIndex);
        //发票分录税率改动后影响发票分录税额
        invoiceTaxRateChanged(e, name, rowIndex);
        //发票分录总金额变化后联动影响相关金额
        invoiceTotalAmountChanged(e, name, rowIndex);
        //发票分录是否抵扣
        invoiceOffsetChanged(e, name, rowIndex);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        IDataModel model = formView.getModel();
        // Only rows added to invoiceentry get initialised; rows added to other entries are left as
        // they are.
        if (entryName.equals("invoiceentry")) {
            initInvoiceEntryRow(e, model);
            initInvoiceItemEntryRow(e, model);
        }
    }

    @Override
    public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex) {
        // After the base handling, only the invoiceno_entry link opens the invoice list. It does
        // so only when the clicked expense row has an entry in the expense-side relation group;
        // otherwise nothing else happens.
        super.invoiceHyperLinkClick(plugin, fieldName, rowIndex);

        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = getFieldMappingType();

        // 承担公司
        String costCompanyKey = mappingType.costCompanyKey;
        Object costCompany = model.getValue(costCompanyKey);

        if (StringUtils.equals(fieldName, "invoiceno_entry")) {
            DynamicObject expenseEntryDO = (DynamicObject) model.getEntryEntity(getEntryKey()).get(rowIndex);
          //拆分线使用splitline查找
            Long expenseItemEntryId = (Long) expenseEntryDO.getPkValue();
            Long invoiceFromEntryId=expenseItemEntryId;
            // Split lines look up relations by their splitline value parsed as a Long, matching
            // how updateGoodsName keys them.
            if(expenseEntryDO.getBoolean("invoicefromparent")){
                invoiceFromEntryId=Long.parseLong(expenseEntryDO.getString("splitline"));
            }
            //所有关联分录
            Map<Long, InvoiceRelation> allInvoiceRelationGroup =
                InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_EXPENSE);
            if (MapUtils.isNotEmpty(allInvoiceRelationGroup) && allInvoiceRelationGroup.containsKey(invoiceFromEntryId)) {
                InvoiceRelation relation = allInvoiceRelationGroup.get(invoiceFromEntryId);
                // The relation's other-view ids are the related invoice entry ids. Serial numbers
                // are taken from invoice rows whose pk is among them, in invoiceentry row order.
                Set<Long> relateInvoiceIds = relation.getOtherViewIds();
                List<Long> invoiceIdStrList = relateInvoiceIds.stream().collect(Collectors.toList());
                DynamicObjectCollection invoiceEntry = (DynamicObjectCollection) model.getEntryEntity("invoiceentry");
                List<String> serialNos = invoiceEntry.stream().filter(invoice -> invoiceIdStrList.contains(invoice.getPkValue()))
                    .map(invoice -> invoice.getString("serialno")).collect(Collectors.toList());

                // The invoice cloud configuration is chosen by the pk of the bill's cost company.
                InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany));

                // A mobile view opens the list with its parent view and false as the last
                // argument. A PC view passes itself for both views and true.
                if (view instanceof IMobileView) {
                    IFormView parentView = view.getParentView();
                    ShowInvoiceCloudPageUtil.showInvoiceList(view, parentView, config, serialNos, false);
                } else {
                    ShowInvoiceCloudPageUtil.showInvoiceList(view, view, config, serialNos, true);
                }
            }
        }
    }

    @Override
    public void click(AbstractFormPlugin plugin, IFormView view, Control source) {
        super.click(plugin, view, source);
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = getFieldMappingType();

        // 承担公司
        String costCompanyKey = mappingType.costCompanyKey;
        Object costCompany = model.getValue(costCompanyKey);

        String key = source.getKey();
        // Only the image_invoice control is handled, and it acts on the expense entry's current
        // row rather than on a passed row index.
        if ("image_invoice".equals(key)) {
            int rowIndex = model.getEntryCurrentRowIndex(getEntryKey());
            DynamicObject expenseEntryDO = (DynamicObject) model.getEntryRowEntity(getEntryKey(), rowIndex);
            //拆分线使用splitline查找
            Long expenseItemEntryId = (Long) expenseEntryDO.getPkValue();
            Long invoiceFromEntryId=expenseItemEntryId;
            // The containsProperty check lets forms without invoicefromparent fall back to the
            // row's own pk.
            if(expenseEntryDO.containsProperty("invoicefromparent")&&expenseEntryDO.getBoolean("invoicefromparent")){
                invoiceFromEntryId=Long.parseLong(expenseEntryDO.getString("splitline"));
            }
            //所有关联分录
            Map<Long, InvoiceRelation> allInvoiceRelationGroup =
                    InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_EXPENSE);
            if (MapUtils.isNotEmpty(allInvoiceRelationGroup) && allInvoiceRelationGroup.containsKey(invoiceFromEntryId)) {
                InvoiceRelation relation = allInvoiceRelationGroup.get(invoiceFromEntryId);
                Set<Long> relateInvoiceIds = relation.getOtherViewIds();
                List<Long> invoiceIdStrList = relateInvoiceIds.stream().collect(Collectors.toList());
                DynamicObjectCollection invoiceEntry = (DynamicObjectCollection) model.getEntryEntity("invoiceentry");
                List<String> serialNos = invoiceEntry.stream().filter(invoice -> invoiceIdStrList.contains(invoice.getPkValue()))
                        .map(invoice -> invoice.getString("serialno")).collect(Collectors.toList());
                if (view instanceof IMobileView) {
                    // 移动端显示真正的打开发票表单
                    IFormView parentView = view.getParentView();
                    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany));
                    // On mobile the parent view is used when there is one, otherwise the view
                    // itself, and false is passed in both cases.
                    if (parentView != null) {
                        ShowInvoiceCloudPageUtil.showInvoiceList(view, parentView, config, serialNos, false);
                    } else {
                        ShowInvoiceCloudPageUtil.showInvoiceList(view, view, config, serialNos, false);
                    }
                } else {
                    // On PC the list opens through viewInvoiceLst_pc with the plugin, the model,
                    // the serial numbers and the cost company pk, without loading the
                    // configuration here.
                    ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
                }
            }
        }
    }

    /**
     * 手工添加的发票分录：归属人组织为空时设置成承担公司；发票币别为空时设置成单据币别。
     */
    private void initInvoiceEntryRow(AfterAddRowEventArgs e, IDataModel model) {
        InvoiceBillMappingType mappingType = getFieldMappingType();
        // Returns early when there is no mapping or the form lacks the cost company field; in that
        // case neither the currency nor the buyer org is filled.
        if (mappingType == null) {
            return;
        }
        // 承担公司
        String costCompanyKey = mappingType.costCompanyKey;
        if (model.getProperty(costCompanyKey) == null) {
            return;
        }
        Object costCompany = model.getValue(costCompanyKey);

        // 币别
        DynamicObject currency = (DynamicObject) model.getValue("currency");

        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // A null or empty set of added rows returns before any ids are generated.
        if (rowDataEntities == null || rowDataEntities.length <= 0)
            return;
        // 使用框架提供的方法生成分录ID
        long[] ids = ORM.create().genLongIds(formView.getEntityId(), rowDataEntities.length);
        for (int i = 0; i < rowDataEntities.length; i++) {
            DynamicObject entry = rowDataEntities[i].getDataEntity();
            String invoiceFrom = entry.getString("invoicefrom");
            if (InvoiceFrom.ManualAdd.equalsFrom(invoiceFrom)) {
                Long id = (Long) entry.get("id");
                // Only manually added rows whose id is null or 0 take the generated id. An
                // existing id is kept and the generated one goes unused.
                if (id == null || id == 0l) {
                    entry.set("id", ids[i]);
                }
                // 处理发票币别
                int rowIndex = rowDataEntities[i].getRowIndex();
                Object entryCurrency = model.getValue("invoicecurrency", rowIndex);
                // Fields that already have a value are never overwritten. The currency is filled
                // only when the bill has one, and the buyer org only when a cost company is set.
                if (entryCurrency == null && currency != null) {
                    model.setValue("invoicecurrency", ErCommonUtils.getPk(currency), rowIndex);
                }
                // 处理归属人组织
                Object entryBuyerOrg = model.getValue("buyerorg", rowIndex);
                if (entryBuyerOrg == null && costCompany != null) {
                    model.setValue("buyerorg", ErCommonUtils.getPk(costCompany), rowIndex);
                }
            }
        }
    }

    private void initInvoiceItemEntryRow(AfterAddRowEventArgs afterAddRowEventArgs, IDataModel model){
    }

    private void totalAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // A new total is copied into oribalanceamount, and into poolreimburseamount when the row
        // is not multi-reimburse. This applies to every manually added row, but to invoice cloud
        // rows only when their invoicetype is one of the three listed enum values. Example: a
        // total changed to 200 with ismutilreimburse false sets both fields to 200; with it true,
        // only oribalanceamount becomes 200.
        if ("totalamount".equals(name)) {
            IDataModel model = formView.getModel();
            BigDecimal value = (BigDecimal) e.getChangeSet()[0].getNewValue();
            String invoiceFrom = (String) model.getValue("invoicefrom", rowIndex);
            if (InvoiceFrom.ManualAdd.equalsFrom(invoiceFrom)) {
                // 发票剩余金额（原币）
                if (ErCommonUtils.hasProperties(model, "oribalanceamount")) {
                    model.setValue("oribalanceamount", value, rowIndex);
                }
                //发票池金额（原币）
                if (ErCommonUtils.hasProperties(model, "poolreimburseamount")) {
                    boolean isMultiReimburse = (boolean) model.getValue("ismutilreimburse", rowIndex);
                    if (!isMultiReimburse) {
                        model.setValue("poolreimburseamount", value, rowIndex);
                    }
                }
            } else if (InvoiceFrom.InvoiceCloud.equalsFrom(invoiceFrom)) {
                String invoiceTypeStr = (String) model.getValue("invoicetype", rowIndex);
                if (InvoiceTypeEnum.key_30.getValue().equalsIgnoreCase(invoiceTypeStr) || InvoiceTypeEnum.key_31.getValue().equalsIgnoreCase(invoiceTypeStr) || InvoiceTypeEnum.key_21.getValue().equalsIgnoreCase(invoiceTypeStr)) {
                    // 发票剩余金额（原币）
                    if (ErCommonUtils.hasProperties(model, "oribalanceamount")) {
                        model.setValue("oribalanceamount", value, rowIndex);
                    }
                    //发票池金额（原币）
                    if (ErCommonUtils.hasProperties(model, "poolreimburseamount")) {
                        boolean isMultiReimburse = (boolean) model.getValue("ismutilreimburse", rowIndex);
                        if (!isMultiReimburse) {
                            model.setValue("poolreimburseamount", value, rowIndex);
                        }
                    }
                }
            }
        }
    }

    @Override
    void multiReimburseChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // After the base handling, a change to ismutilreimburse refreshes the current expense
        // amounts for that one invoice. Its id is read from the changed row's own "id" field.
        super.multiReimburseChanged(e, name, rowIndex);
        if ("ismutilreimburse".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Long invoiceEntryId = changeSet[0].getDataEntity().getLong("id");
            RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmountByInvoiceId(formView,
                    Collections.singletonList(invoiceEntryId).stream().collect(Collectors.toSet()));
        }
    }

    private void invoiceTaxChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if (name.equals("taxamount_invoice")) {
            IDataModel model = formView.getModel();
            String invoiceFrom = (String) model.getValue("invoicefrom", rowIndex);
            // Invoice cloud rows are skipped. For other rows, the amount without tax is the row
            // total minus the new tax, and inoutamount is reset to zero. Example: a total of 113
            // with a tax of 13 gives 100.
            if (!InvoiceFrom.InvoiceCloud.equalsFrom(invoiceFrom)) {
                ChangeData[] changeSet = e.getChangeSet();
                BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount", rowIndex);
                BigDecimal taxAmount = (BigDecimal) changeSet[0].getNewValue();
                BigDecimal noTaxAmount = totalAmount.subtract(taxAmount);
                model.setValue("invoicenotaxamount", noTaxAmount, rowIndex);
                boolean offset = (Boolean) model.getValue("offset_invoice", rowIndex);
                // When offset_invoice is checked, offsetamount follows the new tax; otherwise it
                // is set to zero.
                if (offset)
                    model.setValue("offsetamount", taxAmount, rowIndex);
                else
                    model.setValue("offsetamount", BigDecimal.ZERO, rowIndex);
                model.setValue("inoutamount", BigDecimal.ZERO, rowIndex);
            }
        }
    }

    private void invoiceTotalAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Applies to every invoice row whatever its source, and runs after totalAmountChanged for
        // the same change. The tax and withholding recalculations are left to AmountChangeUtil.
        if (name.equals("totalamount")) {
            AmountChangeUtil.updateInvoiceTaxAmount(formView, rowIndex);
            AmountChangeUtil.updateWithholdingTax(formView, rowIndex, -1, true);
        }
    }

    private void invoiceTaxRateChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if (name.equals("alltaxrate")) {
            IDataModel model = formView.getModel();
            String invoiceFrom = (String) model.getValue("invoicefrom", rowIndex);
            // Invoice cloud rows keep their tax. For other rows, the text rate is a percentage and
            // the tax is taken as the part included in the total: tax = total × rate ÷ (1 + rate).
            if (!InvoiceFrom.InvoiceCloud.equalsFrom(invoiceFrom)) {
                ChangeData changeData = e.getChangeSet()[0];
                String newValue = (String) changeData.getNewValue();
                BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount", rowIndex);
                BigDecimal taxRate;
                try {
                    // Null or non-numeric text makes the BigDecimal constructor throw, and the
                    // handler then returns without touching the tax. Division by 100 always ends,
                    // so it needs no rounding.
                    taxRate = new BigDecimal(newValue).divide(new BigDecimal(100));
                } catch (Exception exception) {
                    return;
                }
                // Negative rates are ignored; a rate of zero gives zero tax.
                if (BigDecimal.ZERO.compareTo(taxRate) > 0)
                    return;
                // The result is rounded to 4 decimals, half-even. Example: rate "13" and total 113
                // give 0.13, then 113 × 0.13 = 14.69, divided by 1.13 gives 13.0000.
                BigDecimal taxAmount = totalAmount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 4, RoundingMode.HALF_EVEN);
                model.setValue("taxamount_invoice", taxAmount, rowIndex);
            }
        }
    }

    private void invoiceOffsetChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if (name.equals("offset_invoice")) {
            IDataModel model = formView.getModel();
            String invoiceFrom = (String) model.getValue("invoicefrom", rowIndex);
            if (!InvoiceFrom.InvoiceCloud.equalsFrom(invoiceFrom)) {
                // Skipped for invoice cloud rows. Checking the box copies the row's current
                // taxamount_invoice into offsetamount; unchecking sets it to zero. In both cases
                // inoutamount is reset to zero.
                boolean offset = (boolean) e.getChangeSet()[0].getNewValue();
                BigDecimal offsetAmount = BigDecimal.ZERO;
                if (offset)
                    offsetAmount = (BigDecimal) model.getValue("taxamount_invoice", rowIndex);
                model.setValue("offsetamount", offsetAmount, rowIndex);
                model.setValue("inoutamount", BigDecimal.ZERO, rowIndex);
            }
        }
    }
}
