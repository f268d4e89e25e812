/*
 * Binds invoice-cloud handling to a trip reimbursement bill whose expense lines sit two levels
 * deep, as "entryentity" rows under each "tripentry" row. Most edits to child rows must first make
 * a trip row current, because the child entry is addressed through the current parent row.
 * Deleting rows follows a fixed order: collect child row indexes per trip row, delete them for
 * each trip row in turn, clear the index and relation caches in InvoiceUtils2, then restore the
 * previous current trip row. Event hooks call the base CommonAction behaviour first, then refresh
 * multi-reimburse controls, current expense amounts and billing pool amounts.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class TripReimburseAction extends CommonAction {
	public TripReimburseAction(IFormView formView, String pluginName) {
		super(formView, pluginName);
	}

	@Override
	public InvoiceBillMappingType getFieldMappingType() {
		return TripReimburseInvoiceMappingType.getInvoiceBillMappingType();
	}

	@Override
	public String getEntryKey() {
		// Callers that look up the expense entry by this key get the mapping type's expense entity
		// key, not a literal name.
		return getFieldMappingType().expenseEntityKey;
	}

	@Override
	public List<DynamicObject> getExpenseEntryDetails(IFormView view) {
		IDataModel model = view.getModel();

		// Flattens both levels into one list in bill order: every child row of trip row 0, then
		// those of trip row 1, and so on. The list is empty when there are no trip rows or none of
		// them has child rows.
		List<DynamicObject> tripItemEntryDOs = (List<DynamicObject>) model.getDataEntity(true)
				.getDynamicObjectCollection("tripentry").stream()
				.flatMap(
						tripEntry -> ((DynamicObjectCollection) tripEntry.getDynamicObjectCollection("entryentity")).stream())
				.collect(Collectors.toList());
		return tripItemEntryDOs;
	}

	/**
	 * 删除差旅报销单的费用项明细
	 * 
	 * @param view                      表单视图对象，用于获取数据模型
	 * @param needDeleteItemEntryIds 需要删除的费用项明细ID集合
	 */
	@Override
	public void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {
		// An empty id set returns early, so the current trip row index and the view are left
		// unchanged.
		if (needDeleteItemEntryIds.isEmpty()) {
			return;
		}
		// 初始化需要删除的行索引映射表，使用差旅行程分录索引作为键
		IDataModel model = view.getModel();
		DynamicObjectCollection tripEntryDOs = model.getEntryEntity("tripentry");
		int parentCount = tripEntryDOs.size();
		// Maps a trip row index to the child row indexes to delete under it. Trip rows with no
		// match get no entry at all.
		Map<Integer, Set<Integer>> needDelRowMap = Maps.newHashMapWithExpectedSize(parentCount);

		// 遍历所有差旅费用记录，识别需要删除的费用项
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			DynamicObject tripEntryDO = tripEntryDOs.get(parentIndex);
			DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection("entryentity");

			int itemCount = tripItemEntryDOs.size();
			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				DynamicObject dynamicObject = tripItemEntryDOs.get(itemIndex);
				// 如果当前费用项的ID在需要删除的列表中，则记录其行索引
				if (needDeleteItemEntryIds.contains(dynamicObject.getPkValue())) {
					Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
					if (curNeedDelItemRows == null) {
						curNeedDelItemRows = Sets.newHashSetWithExpectedSize(itemCount);
						needDelRowMap.put(parentIndex, curNeedDelItemRows);
					}
					curNeedDelItemRows.add(itemIndex);
				}
			}
		}

		// 暂存当前的父记录行索引，用于后续批量删除工作完成后恢复
		int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");

		// 遍历所有父记录，执行需要删除的费用项明细的批量删除操作
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			// Makes each trip row current in turn, because deleteEntryRows on "entryentity" acts
			// on the child rows of the current trip row.
			model.setEntryCurrentRowIndex("tripentry", parentIndex);
			Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
			if (curNeedDelItemRows != null && !curNeedDelItemRows.isEmpty()) {
				// 执行批量删除操作，并清除缓存以确保数据一致性
				model.deleteEntryRows("entryentity", curNeedDelItemRows.stream().mapToInt((x) -> {
					return x;
				}).toArray());
				// Deleting rows changes row positions, so cached row indexes and relations are
				// dropped after each trip row's deletion.
				InvoiceUtils2.clearIndexesCache("entryentity");
				InvoiceUtils2.clearCacheRelation();
			}
		}

		// 恢复父记录行索引
		model.setEntryCurrentRowIndex("tripentry", tripEntryIndex);
		view.updateView("entryentity", tripEntryIndex);
	}

	/**
	 * 调整差旅报销费用明细分录项信息。
	 * 该方法根据提供的调整模型集合，调整差旅报销分录中各个项目的金额、税额、发票类型等信息。
	 * 
	 * @param view               表单视图对象，用于获取和修改数据模型
	 * @param adjustModels   调整模型集合，包含各分录项对应的调整信息
	 * @param needAdjustAmount 是否需要调整金额标志，为true时表示需要调整金额
	 */
	@Override
	public void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> adjustModels,
			boolean needAdjustAmount) {
		// 获取数据模型
		IDataModel model = view.getModel();

		// 检查是否存在差旅报销分录数据
		int tripEntryRowCount = model.getEntryRowCount("tripentry");
		// Returns without doing anything when the bill has no trip rows or no adjustment models.
		if (tripEntryRowCount < 1) {
			return;
		}

		// 检查调整模型集合是否为空
		if (adjustModels.isEmpty()) {
			return;
		}

		// 获取差旅报销分录的实体集合
		DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
		for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
			DynamicObject trip = (DynamicObject) tripEntry.get(parentIndex);
			DynamicObjectCollection tripExpenseEntry = trip.getDynamicObjectCollection("entryentity");
			if (tripExpenseEntry == null || tripExpenseEntry.isEmpty()) {
				continue;
			}

			for (int index = 0; index < tripExpenseEntry.size(); index++) {
				DynamicObject expenseEntryDO = (DynamicObject) tripExpenseEntry.get(index);
				Object pkValue = expenseEntryDO.getPkValue();
				// Only child rows whose primary key is a key in adjustModels are changed; all
				// other rows are left untouched.
				if (!adjustModels.containsKey(pkValue)) {
					continue;
				}

				AdjustItemEntryModel adjustModel = adjustModels.get(pkValue);

				// 如果需要调整金额，则根据调整模型信息更新各项金额
				if (needAdjustAmount) {
					// 获取原始金额信息
					BigDecimal oldTotalAmount = (BigDecimal) model.getValue("orientryamount", index, parentIndex);
					BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", index, parentIndex);
					BigDecimal oldExcludeTaxAmount = (BigDecimal) model.getValue("notaxamount", index, parentIndex);
					BigDecimal oldDeductibleTax = (BigDecimal) model.getValue("deductibletax", index, parentIndex);

					if (StringUtils.isNotEmpty(adjustModel.getItemFrom())) {
						setValueIfExist(model, "itemfrom", adjustModel.getItemFrom(), index, parentIndex);
					}

					// 更新总金额及其他金额字段
					if (adjustModel.getTotalAmount() != null) {
						// The total is reduced by the adjustment and is not clamped at zero. For
						// example, old 500 minus an adjustment of 120 gives 380, and old 100 minus
						// 120 gives -20.
						BigDecimal newTotalAmount = oldTotalAmount.subtract(adjustModel.getTotalAmount());
						setValueIfExist(model, "orientryamount", newTotalAmount, index, parentIndex);
					}
					if (adjustModel.getTaxRate() != null) {
						// The model holds the rate as a fraction and the field holds a percentage,
						// so 0.06 is stored as 6.
						setValueIfExist(model, "taxrate", BigDecimal.valueOf(100).multiply(adjustModel.getTaxRate()),
								index, parentIndex);
					}

					if (adjustModel.getTaxAmount() != null) {
						BigDecimal newTaxAmount = oldTaxAmount.subtract(adjustModel.getTaxAmount());
						// Unlike the total, tax is never left negative. For example, old 30 minus
						// 45 gives -15, so 0 is written.
						if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
							setValueIfExist(model, "taxamount", BigDecimal.ZERO, index, parentIndex);
						} else {
							setValueIfExist(model, "taxamount", newTaxAmount, index, parentIndex);
						}
					}

					if (adjustModel.getExcludeTaxAmount() != null) {
						BigDecimal newExcludeTaxAmount = oldExcludeTaxAmount
								.subtract(adjustModel.getExcludeTaxAmount());
						// The amount excluding tax is clamped at zero in the same way as tax.
						if (newExcludeTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
							setValueIfExist(model, "notaxamount", BigDecimal.ZERO, index, parentIndex);
						} else {
							setValueIfExist(model, "notaxamount", newExcludeTaxAmount, index, parentIndex);
						}
					}
					if (adjustModel.getAirportConstructionFee() != null) {
						setValueIfExist(model, "airportconstructionfee", adjustModel.getAirportConstructionFee(), index,
								parentIndex);
					}
					// Seat grades are written only for bills that are not of the card-grid trip
					// reimbursement type.
					if (!ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())
							&& adjustModel.getSeatGrade() != null) {
						ReimburseUtils.setSeatGrades(model, index, parentIndex, adjustModel.getSeatGrade());
					}
					// The offset flag is true only when the row's expense item has an "isoffset"
					// property set to true and the adjustment model is also marked as offset. In
					// every other case, including a row with no expense item, false is written.
					boolean offset = false;
					DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", index, parentIndex);
					if (expenseItem != null && expenseItem.containsProperty("isoffset")) {
						offset = expenseItem.getBoolean("isoffset") && adjustModel.isOffset();
					}

					// 更新抵消标识
					setValueIfExist(model, "offset", offset, index, parentIndex);
					setValueIfExist(model, "isvactax", adjustModel.isSpecialType(), index, parentIndex);

					// 更新发票类型编号和ID
					setValueIfExist(model, "invoicetypeitem",
							StringUtils.defaultString(adjustModel.getInvoiceTypeNo(), ""), index, parentIndex);
					setValueIfExist(model, "invoicetypeiditem", adjustModel.getInvoiceTypeId(), index, parentIndex);

					if (adjustModel.getDeductibleTax() != null) {
						BigDecimal newDeductibleTax = oldDeductibleTax.subtract(adjustModel.getDeductibleTax());
						// Deductible tax is reduced by the model's deductible tax and clamped at
						// zero, like tax.
						if (newDeductibleTax.compareTo(BigDecimal.ZERO) < 0) {
							setValueIfExist(model, "deductibletax", BigDecimal.ZERO, index, parentIndex);
						} else {
							setValueIfExist(model, "deductibletax", newDeductibleTax, index,
									parentIndex);
						}
					}
				}

				// 设置发票代码被截取后的值
				setValueIfExist(model, "invoicelink",
						InvoiceUtils.getLimitedInvoiceCode(adjustModel.getUnionInvoiceCode()), index, parentIndex);
				// 设置联合发票号被截取后的值
				setValueIfExist(model, "invoiceno_entry",
						InvoiceUtils.getLimitedInvoiceNo(adjustModel.getUnionInvoiceNo()), index, parentIndex);
			}
		}
	}

	@Override
	public void autoDeleteInvoiceExpenseItem(IFormView view) {
		// 初始化需要删除的行索引映射表，使用差旅行程分录索引作为键
		IDataModel model = view.getModel();
		DynamicObjectCollection tripEntryDOs = model.getEntryEntity("tripentry");
		int parentCount = tripEntryDOs.size();
		// Works like deleteExpenseItem, except that rows are chosen by their "itemfrom" source
		// instead of by id, and it runs without any id input.
		Map<Integer, Set<Integer>> needDelRowMap = Maps.newHashMapWithExpectedSize(parentCount);

		// 遍历所有的费用项，如果费用项来源为发票云，则删除
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			DynamicObject tripEntryDO = tripEntryDOs.get(parentIndex);
			DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection("entryentity");
			Set<Integer> deleteIndexs = new HashSet<>();
			for (int rowIndex = 0; rowIndex < tripItemEntryDOs.size(); rowIndex++) {
				DynamicObject dynamicObject = tripItemEntryDOs.get(rowIndex);
				if (ItemFrom.InvoiceCloud.equalsFrom(dynamicObject.getString("itemfrom"))) {
					deleteIndexs.add(rowIndex);
				}
			}
			// Every trip row gets a set here, possibly empty. Empty sets are skipped during the
			// deletion pass.
			needDelRowMap.put(parentIndex, deleteIndexs);
		}

		// 暂存当前的父记录行索引，用于后续批量删除工作完成后恢复
		int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");

		// 遍历所有父记录，执行需要删除的费用项明细的批量删除操作
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			model.setEntryCurrentRowIndex("tripentry", parentIndex);
			Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
			if (curNeedDelItemRows != null && !curNeedDelItemRows.isEmpty()) {
				// 执行批量删除操作，并清除缓存以确保数据一致性
				model.deleteEntryRows("entryentity", curNeedDelItemRows.stream().mapToInt((x) -> {
					return x;
				}).toArray());
				InvoiceUtils2.clearIndexesCache("entryentity");
				InvoiceUtils2.clearCacheRelation();
			}
		}

		// 恢复父记录行索引
		model.setEntryCurrentRowIndex("tripentry", tripEntryIndex);
		view.updateView("entryentity", tripEntryIndex);

	}

	@Override
	public void deleteNonAutoRelationWhenDelExpense(IFormView view,
			Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
		// A null or empty map returns early.
		if (MapUtils.isEmpty(deleteExpenseRelationMap)) {
			return;
		}
		IDataModel model = view.getModel();
		DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
		Set<Long> expenseIdSet = deleteExpenseRelationMap.keySet();
		// Finds the invoice-to-expense relation rows whose "expenseentryid" is one of the deleted
		// expense ids, then turns their primary keys into row indexes.
		Set<Long> relationIdSet = invoiceAndExpense.stream()
				.filter(relation -> expenseIdSet.contains(relation.getLong("expenseentryid")))
				.map(relation -> (Long) relation.getPkValue()).collect(Collectors.toSet());
		int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", relationIdSet);
		// The row removal is wrapped in beginInit and endInit, so it runs in the model's init mode
		// rather than as an ordinary user edit.
		model.beginInit();
		model.deleteEntryRows("invoiceandexpense", relationIndexs);
		model.endInit();
		// Relation rows have shifted position, so cached indexes and cached relations for this
		// entry are cleared.
		InvoiceUtils2.clearIndexesCache("invoiceandexpense");
		InvoiceUtils2.clearCacheRelation();
	}

	@Override
	public void deleteNonAutoRelationWhenDelInvoice(IFormView view,
			Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
		IDataModel model = view.getModel();

		// 获取发票及发票详情的行号索引
		DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
		DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
		DynamicObjectType invoiceExpenseType = invoiceAndExpense.getDynamicObjectType();

		// 删除发票详情人工关联
		Set<Long> invoiceIdSet = deleteInvoiceRelationMap.keySet();
		// Invoice detail rows are matched by their "invoiceheadentryid" against the keys of the
		// removed invoices.
		Set<Long> invoiceItemIdSet = invoiceItemEntry
				.stream()
				.filter(invoiceItem -> invoiceIdSet.contains(invoiceItem.getLong("invoiceheadentryid")))
				.map(relation -> (Long) relation.getPkValue())
				.collect(Collectors.toSet());
		int[] invoiceItemIndex = InvoiceUtils2.getIndexes(model, "invoiceitementry", invoiceItemIdSet);

		// 发票删除关联的费用时，忽略已解绑的费用行，不做删除处理
		Set<Long> relationSetId = invoiceAndExpense.stream()
				.filter(relation -> {
					if (invoiceIdSet.contains(relation.getLong("invoiceentryid"))) {
						// The property is checked on the entry type first, so getBoolean is called
						// only when the entry actually has the unbind flag. Relation rows already
						// unbound in this edit are kept out of the deletion set.
						if (invoiceExpenseType.getProperty("invoiceexpisunbind") != null) { // 本次已解绑但未保存的费用
							return !relation.getBoolean("invoiceexpisunbind");
						} else {
							return true;
						}
					}
					return false;
				}).map(relation -> (Long) relation.getPkValue())
				.collect(Collectors.toSet());
		int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", relationSetId);

		// 删除发票详情以及关联信息
		model.beginInit();
		// Both entries are deleted in one init bracket. Their caches are cleared afterwards, and
		// the multi-reimburse control is then refreshed from the remaining rows.
		model.deleteEntryRows("invoiceitementry", invoiceItemIndex);
		model.deleteEntryRows("invoiceandexpense", relationIndexs);
		model.endInit();

		// 清除缓存
		InvoiceUtils2.clearIndexesCache("invoiceitementry");
		InvoiceUtils2.clearIndexesCache("invoiceandexpense");
		InvoiceUtils2.clearCacheRelation();
		updateMultiReimburseControl(model);
	}

	@Override
	public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex) {
		super.invoiceHyperLinkClick(plugin, fieldName, rowIndex);
		IFormView view = plugin.getView();
		IDataModel model = view.getModel();
		String costCompanyKey = getFieldMappingType().costCompanyKey;
		Object costCompany = model.getValue(costCompanyKey);
		// 发票号码点击时，所点击的费用对应的所有发票
		if (StringUtils.equals(fieldName, "invoiceno_entry")) {
			// 获取关联的行
			int parentIndex = model.getEntryCurrentRowIndex("tripentry");
			DynamicObject tripItemEntryDO = model.getEntryRowEntity("entryentity", rowIndex, parentIndex);
			String invoiceFrom = tripItemEntryDO.getString("itemfrom");
			// Only rows whose source is the invoice cloud open the invoice list; every other row
			// returns silently.
			if (!StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue())) {
				return;
			}
			Long tripItemEntryId = (Long) tripItemEntryDO.getPkValue();
			Long invoiceFromEntryId = tripItemEntryId;
			// A row split from a parent line uses the id in "splitline" to look up its relation.
			// That string must parse as a long, or Long.parseLong throws.
			if (tripItemEntryDO.getBoolean("invoicefromparent")) {
				invoiceFromEntryId = Long.parseLong(tripItemEntryDO.getString("splitline"));
			}
			// The relation group is keyed by expense entry id. Its other-view ids are the linked
			// invoice ids, which are matched against "invoiceentry" primary keys to collect the
			// serial numbers to show.
			Map<Long, InvoiceRelation> allInvoiceRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(view,
					RelationMainView.VIEW_EXPENSE);
			if (MapUtils.isEmpty(allInvoiceRelationGroup) || !allInvoiceRelationGroup.containsKey(invoiceFromEntryId)) {
				return;
			}

			InvoiceRelation relation = allInvoiceRelationGroup.get(invoiceFromEntryId);
			Set<Long> relateInvoiceIds = relation.getOtherViewIds();
			List<Long> invoiceIdStrList = relateInvoiceIds.stream().collect(Collectors.toList());
			DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
			List<String> serialNos = invoiceEntry
					.stream()
					.filter(invoice -> invoiceIdStrList.contains(invoice.getPkValue()))
					.map(invoice -> invoice.getString("serialno"))
					.collect(Collectors.toList());
			// Mobile views open the list through the mini-program helper, using the cost company's
			// invoice cloud config. Other views open the PC list for that company.
			if (view instanceof IMobileView) {
				ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(plugin,
						KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), serialNos, model);
			} else {
				ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
			}
		}

	}

	@Override
	public void click(AbstractFormPlugin plugin, IFormView view, Control source) {
		super.click(plugin, view, source);
		IDataModel model = view.getModel();
		String costCompanyKey = getFieldMappingType().costCompanyKey;
		Object costCompany = model.getValue(costCompanyKey);
		String key = source.getKey();
		// Does the same as clicking the invoice number, but reads both the trip row and the child
		// row from the current row indexes. It also checks that "invoicefromparent" exists before
		// reading it.
		if ("image_invoice".equals(key)) {
			int parentIndex = model.getEntryCurrentRowIndex("tripentry");
			int rowIndex = model.getEntryCurrentRowIndex(getEntryKey());
			// 获取关联的行
			DynamicObject expenseEntryDO = model.getEntryRowEntity(getEntryKey(), rowIndex, parentIndex);
			Long expenseItemEntryId = (Long) expenseEntryDO.getPkValue();
			Long invoiceFromEntryId = expenseItemEntryId;
			if (expenseEntryDO.containsProperty("invoicefromparent")
					&& expenseEntryDO.getBoolean("invoicefromparent")) {
				invoiceFromEntryId = Long.parseLong(expenseEntryDO.getString("splitline"));
			}
			Map<Long, InvoiceRelation> allInvoiceRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(view,
					RelationMainView.VIEW_EXPENSE);
			if (MapUtils.isEmpty(allInvoiceRelationGroup) || !allInvoiceRelationGroup.containsKey(invoiceFromEntryId)) {
				return;
			}

			InvoiceRelation relation = allInvoiceRelationGroup.get(invoiceFromEntryId);
			Set<Long> relateInvoiceIds = relation.getOtherViewIds();
			List<Long> invoiceIdStrList = relateInvoiceIds.stream().collect(Collectors.toList());
			DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
			List<String> serialNos = invoiceEntry
					.stream()
					.filter(invoice -> invoiceIdStrList.contains(invoice.getPkValue()))
					.map(invoice -> invoice.getString("serialno"))
					.collect(Collectors.toList());
			if (view instanceof IMobileView) {
				ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(plugin,
						KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), serialNos, model);
			} else {
				ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Once data is bound, the multi-reimburse control and the editability of tax amounts are
		// refreshed from the loaded values.
		updateMultiReimburseControl(this.formView.getModel());
		updateTaxAmountEditable();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the change set is looked at, so its row index is the one passed
		// to both handlers, and an empty change set would throw here.
		ChangeData changeData = changeSet[0];
		int index = changeData.getRowIndex();
		multiReimburseChanged(e, name, index);
		oriApproveAmountChanged(e, name, index);
	}

	private void ismutilreimburseChanged(PropertyChangedArgs e, String name, int rowIndex) {
		if ("ismutilreimburse".equals(name)) {
			updateMultiReimburseControl(this.formView.getModel());
		}

	}

	@Override
	void multiReimburseChanged(PropertyChangedArgs e, String name, int rowIndex) {
		super.multiReimburseChanged(e, name, rowIndex);
		if ("ismutilreimburse".equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			// The changed data entity's "id" is taken as an invoice entry id. The current expense
			// amount is recalculated only for that invoice, passed as a one-element set.
			Long invoiceEntryId = changeSet[0].getDataEntity().getLong("id");
			RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmountByInvoiceId(formView,
					Collections.singletonList(invoiceEntryId).stream().collect(Collectors.toSet()));
		}

	}

	@Override
	public void updateInvoiceDetails_auto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
		super.updateInvoiceDetails_auto(view, deleteExpenseRelationMap);
		// After the base class updates invoice details for deleted expenses, the billing pool
		// reimbursement amounts are recalculated from the same relation map.
		calPoolReimburseAmountAfterDeleteExpense(view, deleteExpenseRelationMap);
	}

	@Override
	public void updateInvoiceDetails_nonauto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
		super.updateInvoiceDetails_nonauto(view, deleteExpenseRelationMap);
		calPoolReimburseAmountAfterDeleteExpense(view, deleteExpenseRelationMap);
	}

	private void oriApproveAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
		InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(this.formView);
		// Runs only when the changed field is the mapping type's approve-amount key and the model
		// has a "billingpoolid" property.
		if (mappingType.approveAmountKey.equals(name) && formView.getModel().getProperty("billingpoolid") != null) {
			IDataModel model = formView.getModel();
			ChangeData changeData = e.getChangeSet()[0];
			Long expEntryId = (Long) changeData.getDataEntity().getPkValue();
			InvoiceRelation expenseViewRelation = InvoiceUtils2.getInvoiceRelation(formView,
					RelationMainView.VIEW_EXPENSE, expEntryId);
			// 无发票关系
			if (expenseViewRelation == null) {
				return;
			}
			// Only one-for-one and N-for-one relations are handled; other relation kinds change
			// nothing here.
			if (expenseViewRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsOneForOne ||
					expenseViewRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsNForOne) {
				Set<Long> invoiceHeadIds = expenseViewRelation.getOtherViewIds();
				// Takes the first linked invoice head and the first of its row indexes.
				// getOtherViewIds must not be empty, and the head must have a row in
				// "invoiceentry".
				Long invoiceHeadId = invoiceHeadIds.iterator().next();
				int[] invoiceIndexes = InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceHeadIds);

				int invoiceIndex = invoiceIndexes[0];
				InvoiceRelation invoiceViewRelation = InvoiceUtils2.getInvoiceRelation(formView,
						RelationMainView.VIEW_INVOICE, invoiceHeadId);
				// All expenses linked to that invoice are passed on, so the invoice's current
				// expense amount is recalculated from every linked expense, not only the one that
				// changed.
				Set<Long> expenseIds = invoiceViewRelation.getOtherViewIds();
				RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(mappingType, model,
						expenseIds, invoiceIndex);
			}
		}
	}

	@Override
	public void deleteNonAutoInvoiceItemAndAdjustExpense(IFormView view,
			Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
		super.deleteNonAutoInvoiceItemAndAdjustExpense(view, deleteInvoiceRelationMap);
		// The base deletion and expense adjustment run first, and the billing pool amounts are
		// then recalculated for the removed invoices.
		calPoolReimburseAmountAfterDeleteInvoice(view, deleteInvoiceRelationMap);
	}

}
