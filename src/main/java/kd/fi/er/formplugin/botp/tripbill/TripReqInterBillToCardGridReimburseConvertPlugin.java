/*
 * Post-processes a push from trip request bills to reimbursement bills. Before the push, it adds
 * the source fields it needs and drops selected request bills that are being changed, fail the
 * company check, or were already pushed while a once-only parameter is set. After field mapping,
 * each target bill gets ids on its write-off rows and data from the request bills on those rows,
 * and default expense rows are seeded per source trip row. genOrderEntrys then loads the
 * unreimbursed orders and builds one shared OrderExpenseDetailContext of rates, expense items and
 * area filters. It hands orders to initMappingOrders by trip id, meal orders by city and date, and
 * leftovers by row order, removing mapped orders so later passes skip them.
 */
package kd.fi.er.formplugin.botp.tripbill;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.bizinterface.common.tripreq.api.ITripReqBillService;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.businessutil.TripreimburseByStepUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.ExchangeRateDataKey;
import kd.fi.er.business.trip.context.data.ExchangeRateDataObject;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItemDataKey;
import kd.fi.er.business.trip.context.data.TripItemDataObject;
import kd.fi.er.business.trip.context.data.TripItems;
import kd.fi.er.business.trip.dailybiz.CardGridReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimburseTypeControlUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class TripReqInterBillToCardGridReimburseConvertPlugin extends AbstractConvertPlugIn implements ITripReqBillService {

	private static final Log logger = LogFactory.getLog(TripReqInterBillToCardGridReimburseConvertPlugin.class);

	/**
	 * 构造查询差旅申请单分录数据的查询参数
	 */
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		// Adds these header and trip-entry fields to the source query so they are loaded with each
		// selected row and can be read in the later conversion events.
		super.afterBuildQueryParemeter(e);
		e.addSrcField("from");
		e.addSrcField("to");
		e.addSrcField("startdate");
		e.addSrcField("enddate");
		e.addSrcField("tripcurrency");
		e.addSrcField("tripexchangerate");
		e.addSrcField("travelers");
		e.addSrcField("applier");
		e.addSrcField("id");
		e.addSrcField("company");
		e.addSrcField("vehicle");
		e.addSrcField("vehicles");
		e.addSrcField("tripday");
		e.addSrcField("currency");
		e.addSrcField("mulwayto");
		e.addSrcField("tripentry.id");
		e.addSrcField("tripquotetype");
		e.addSrcField("tripentrysourceid");
	}

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);
		List<ListSelectedRow> selectedRows = e.getSelectedRows();
		// With no selected rows no custom filter is added at all.
		if (selectedRows == null || selectedRows.size() == 0) {
			return;
		}
		// Primary keys are cast to Long; the same id list feeds every exclusion filter built
		// below.
		List<Long> selectedIds = selectedRows.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
		// 判断单据是否存在在途变更中
		Set existChangeingBillIds = TripReqInterUtil.existsTripReqChangeIng(getSrcMainType().getName(),selectedIds);
		// If even one selected bill has an in-progress change, every selected id is excluded, not
		// only the changing ones, and the company and repeat-push checks are skipped.
		if(existChangeingBillIds.size() > 0){
			e.setCustFilterDesc(ResManager.loadKDString("所选数据中包含在途变更的出差申请单，请重新选择，或在变更完成后操作。", "EM-W-105028", "fi-er-formplugin"));
			// Each exclusion is set both as a text expression and as a QFilter; the text joins ids
			// with commas, so ids 11 and 12 give "id not in (11,12)".
			e.setCustFilterExpression(String.format("id not in (%s)", StringUtils.join(selectedIds,",")));
			e.getCustQFilters().add(new QFilter("id","not in",selectedIds));
			return;
		}

		//控制选择单据的申请人公司必须为当前选择的公司编码一致
		String currentBillCompanyIdStr = getOption().getVariableValue("selectreqinterbillcompanyId", "");
		// When the variable is empty and the selection's companies are not all the same, the whole
		// selection is excluded with the inconsistent-company message.
		if (StringUtils.isEmpty(currentBillCompanyIdStr) && !TripReimburseTypeControlUtils.companyIsSame(selectedIds, getSrcMainType().getName())) {
			// 所选出差申请单的申请人公司不一致
			e.setCustFilterDesc(ResManager.loadKDString("当前选择的出差申请单的申请人公司不一致，请重新选择。",
					"TripReqBillList_5", "fi-er-formplugin"));
			e.setCustFilterExpression(String.format("id not in (%s)", StringUtils.join(selectedIds,",")));
			e.getCustQFilters().add(new QFilter("id","not in",selectedIds));
			return;
		}

		// Reloads id, company and billno of the selected bills so the repeat-push rule can be
		// checked bill by bill.
		QFilter filter = new QFilter("id", "in", selectedIds);
		DynamicObjectCollection bills = QueryServiceHelper.query(getSrcMainType().getName(), "id,company,billno",
				new QFilter[]{filter});
		if (bills != null && bills.size() > 0) {
			List<Long> disableIds = Lists.newArrayList();// 过滤选中单据中已经推过且控制不能推第二次的
			List<String> errorMessages = Lists.newArrayList();
			for (DynamicObject bill : bills) {
				// The parameter is read per bill's own company, so bills of different companies
				// can be treated differently.
				int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(bill.getLong("company"), "reqbilltoreimbursecount");
				//已生成的下游序时簿
				DynamicObjectCollection existReimburseBills = getExistReimburseBillList(bill.getLong("id"),
						getSrcMainType().getName(), getTgtMainType().getName());
				// With the parameter at 0, a bill that already has at least one downstream bill of
				// the target type is excluded; e.g. parameter 0 and one existing reimbursement
				// bill add its id to disableIds and its billno to the message. Any other value
				// excludes nothing here.
				if (reqbilltoreimbursecount == 0 && existReimburseBills != null && existReimburseBills.size() > 0) {
					disableIds.add(bill.getLong("id"));
					errorMessages.add(bill.getString("billno"));
				}
			}
			// Unlike the earlier checks, only the offending ids are excluded and the rest of the
			// selection still converts; all their bill numbers appear in one message.
			if (!disableIds.isEmpty()) {
				e.setCustFilterDesc(String.format(ResManager.loadKDString("出差申请单：“%s”已经生成了下游单据，不能再次生成。", "TripReqBillList_18", "fi-er-formplugin"),
						StringUtils.join(errorMessages, ",")));
				e.setCustFilterExpression(String.format("id not in (%s)", StringUtils.join(disableIds, ",")));
				e.getCustQFilters().add(new QFilter("id", "not in", disableIds));
			}
		}
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		// Start time for the total duration logged at the end of this method.
		Long time = System.currentTimeMillis();
		String targetEntityNumber = getTgtMainType().getName();
		String opKey = this.getOption().getVariableValue("botp_push_op_key","");
		Boolean isStep = ErStdConfig.getBoolean("stepformfilling");
		Boolean isAuto = null;
		// The push operation key sets isAuto: pushtoreimburse gives true, pushtonotstepreim gives
		// false, any other key leaves null; getStepAndAutoIntResult combines it with the
		// stepformfilling setting.
		if ("pushtoreimburse".equals(opKey)){
			isAuto = true;
		}else if ("pushtonotstepreim".equals(opKey)){
			isAuto = false;
		}
		int stepAndAutoResult = TripreimburseByStepUtil.getStepAndAutoIntResult(isStep, isAuto);

		ExtendedDataEntity[] writeOffEntry = e.getTargetExtDataEntitySet().FindByEntityKey("writeoffapply");
		// One id is generated per write-off row across all target bills in a single call, so the
		// loop below can assign PKs[index] to writeOffEntry[index] one to one.
		long[] PKs = DBServiceHelper.genLongIds("t_er_nreimapplyentry", writeOffEntry.length);
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		Map<String, DynamicProperty> srcfldPro = e.getFldProperties();

		for (int index = 0; index < PKs.length; index++) {
			writeOffEntry[index].setValue("id", PKs[index]);
		}
		// Defaults "false" and "0" mean neither of the special expense-row cases in the loop below
		// applies.
		String autoPush = this.getOption().getVariableValue("cosmicAutoPush","false");
		String reimScope = this.getOption().getVariableValue("reimscope","0");
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject targetBill = billDataEntity.getDataEntity();
			targetBill.getDataEntityState().setPushChanged(true);
			// A result of -1 forces nothing, so enablestep keeps whatever the field mapping wrote.
			if (stepAndAutoResult != -1) {
				targetBill.set("enablestep", stepAndAutoResult);
			}
			// The source rows this target bill was built from; the code below reads index 0, so at
			// least one row is expected.
			List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			//设置核销分录的申请单数据
			DynamicObjectCollection writeOffApplyEntity = targetBill.getDynamicObjectCollection("writeoffapply");
			// Write-off rows carry the request bill number in applybillno; setApplyDatas copies
			// route, dates and travelers from those bills onto each row.
			if (writeOffApplyEntity != null && writeOffApplyEntity.size() > 0) {
				List<String> billNumbers = (List<String>) writeOffApplyEntity.stream().map(v -> v.getString("applybillno")).collect(Collectors.toList());
				setApplyDatas(writeOffApplyEntity, billNumbers);
			}
			//获取行程分录
			Set sourceIds = convertSourceBillRows.stream().map(m -> {
				return m.get("id");
			}).collect(Collectors.toSet());
			Long companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
			if (sourceIds.size() > 0) {
				// Loads each source bill with its trip rows so default expense rows can be created
				// per source trip row.
				DynamicObject[] sourceBills = BusinessDataServiceHelper.load(getSrcMainType().getName(), "id,tripentry.id,tripentry.vehicle,tripentry.vehicles,tripentry.travelers,tripentry.mulwayto", new QFilter[]{
						new QFilter("id", "in", sourceIds)
				});

				for (int i = 0; i < sourceBills.length; i++) {
					//自动下推且报销范围为2时，不初始化费用明细
					if ("true".equals(autoPush) && "2".equals(reimScope)){
						break;
					}
					// Built per source bill, always for the target bill's company.
					Map<String, List<DynamicObject>> tripExpenseItemMap = getTripExpenseItemInfosMap(companyId, sourceBills[i]);
					// 自动下推且报销范围为1时，过滤掉属性为0和6的费用项目
					if ("true".equals(autoPush) && "1".equals(reimScope)) {
						tripExpenseItemMap = tripExpenseItemMap .entrySet() .stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream()
                                .filter(dyn -> !"0".equals(dyn.getString("attribute"))
										&& !"6".equals(dyn.getString("attribute"))).collect(Collectors.toList())));
					}
					for (DynamicObject sourTrip : sourceBills[i].getDynamicObjectCollection("tripentry")) {
						Long tripentrysourceid = sourTrip.getLong("id");
						initDefaultTargetEntryData(tripExpenseItemMap, targetBill, tripentrysourceid, -1);
					}
				}
			}

			// 多地点往返设置
			DynamicObject srcRow0 = convertSourceBillRows.get(0);
			if (srcRow0 != null) {
				// The company is read through the source field-property map and cast to Long.
				Long compayId = (Long)srcfldPro.get("company").getValue(srcRow0);
				targetBill.set("ismulwayto", SystemParamterUtil.getTripEntryMulWayTo(compayId));
			}

			// Runs after the default rows exist, so order groups can be added into an existing
			// expense row with the same item and currency instead of always adding a new row.
			genOrderEntrys(billDataEntity, srcfldPro, targetBill);

			//分录排序
			TripReqAndReimburseUtil.sortTripentry(targetBill);
		}
		logger.info("TripReqInterBillToCardGridReimburseConvertPlugin.afterFieldMapping 出差申请单下推耗费 {}", System.currentTimeMillis() - time);
	}

	/**
	 * 设置核销分录-核销申请单许多字段
	 *
	 * @param writeOffApplyEntity 核销分录
	 * @param billNumbers         申请单单号列表
	 */
	protected void setApplyDatas(final DynamicObjectCollection writeOffApplyEntity, final List<String> billNumbers) {
		if (writeOffApplyEntity == null || writeOffApplyEntity.isEmpty()) {
			return;
		}

		// Always reads er_tripreqbill_inter by bill number, whatever the push's source entity is.
		final DynamicObject[] selectBills = BusinessDataServiceHelper.load("er_tripreqbill_inter",
				"billno,rvehicle,tripentry.from,tripentry.to,tripentry.startdate,tripentry.enddate,tripentry.travelers",
				new QFilter[]{new QFilter("billno", "in", billNumbers)});
		// Indexed by billno; if two loaded bills shared a number, the later one would replace the
		// earlier.
		Map<String, DynamicObject> billNoMap = new HashMap<>(selectBills.length);
		for (DynamicObject bill : selectBills) {
			billNoMap.put(bill.getString("billno"), bill);
		}
		for (DynamicObject row : writeOffApplyEntity) {
			DynamicObject bill = billNoMap.get(row.getString("applybillno"));
			// Rows whose applybillno matches no loaded bill are left unchanged.
			if (null == bill) {
				continue;
			}
			DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
			if (tripentrys != null && tripentrys.size() > 0) {
				// Cities, dates and vehicle come only from the first trip row of the request bill,
				// while travelers below are gathered from all its rows.
				DynamicObject tripEntry = tripentrys.get(0);
				// 申请单出发城市，申请单目的城市，申请单出差开始时间，申请单出差结束时间
				row.set("applyfromcity", tripEntry.get("from"));
				row.set("applytocity", tripEntry.get("to"));
				row.set("applystartdate", tripEntry.get("startdate"));
				row.set("applyenddate", tripEntry.get("enddate"));
				row.set("applyrvehicle", bill.get("rvehicle"));

				// 出行人
				Set<Long> ids = Sets.newHashSetWithExpectedSize(tripentrys.size());
				for (DynamicObject tripEntryRow : tripentrys) {
					if (tripEntryRow.getDynamicObjectCollection("travelers") != null
							&& tripEntryRow.getDynamicObjectCollection("travelers").size() > 0) {
						final Set<Long> traveler = tripEntryRow.getDynamicObjectCollection("travelers").stream().map(v -> (Long) v.get("fbasedataid_id")).collect(Collectors.toSet());
						ids.addAll(traveler);
					}
				}
				DynamicObjectCollection targetApplyTravers = row.getDynamicObjectCollection("applytravelers");
				// Existing travelers on the write-off row are discarded first, so the result
				// reflects only the request bill.
				targetApplyTravers.clear();
				for (Long id : ids) {
					DynamicObject trav = targetApplyTravers.addNew();
					trav.set("fbasedataid_id", id);
				}
				row.set("applytravelers", targetApplyTravers);
			}
		}
	}

	protected void genOrderEntrys(ExtendedDataEntity billDataEntity,
								  Map<String, DynamicProperty> srcfldPro, DynamicObject targetBill) {
		Long time = System.currentTimeMillis();
		List<DynamicObject> sourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
		// Parallel lists: index i of both refers to the same source row, so a bill that
		// contributes several rows is listed once per row.
		List<Long> reqBillIds = new ArrayList<>(sourceBillRows.size());//出差申请单id
		List<String> reqBillNos = new ArrayList<>(sourceBillRows.size());//出差申请单编号
		for (int i = 0; i < sourceBillRows.size(); i++) {
			Long reqbillId = (Long) srcfldPro.get("id").getValue(sourceBillRows.get(i));
			String reqbillNo = (String) srcfldPro.get("billno").getValue(sourceBillRows.get(i));
			reqBillIds.add(reqbillId);
			reqBillNos.add(reqbillNo);
		}
		Long companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));//获取当前公司
		// With no unreimbursed orders the method returns early, so expense rows stay as seeded and
		// head amounts and the multi-currency flag are not recomputed here.
		List<DynamicObject> notReimbursedOrderList = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByCardGrid
				(reqBillIds, reqBillNos, companyId);//	扫描所有未报销订单
		if (notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()) {
			return;
		}
		//初始化汇率、费用项目、行程区域组织控制过滤
		OrderExpenseDetailContext orderExpenseDetailContext = new OrderExpenseDetailContext();
		buildExchangeRates(orderExpenseDetailContext, notReimbursedOrderList, targetBill);
		buildTripItems(orderExpenseDetailContext, targetBill);
		buildTripareaOrgCtrlFilter(orderExpenseDetailContext, targetBill);

		// Not a copy: removals from this list also change notReimbursedOrderList.
		List<DynamicObject> noTripIdNotReimbursedOrderList = notReimbursedOrderList;

		// Orders grouped by tripid; these lists are separate from the flat list, so removing from
		// one leaves the other unchanged.
		Map<String, List<DynamicObject>> notReimbursedOrderTripIdMap = notReimbursedOrderList.stream().collect(Collectors.groupingBy(
				v -> v.getString("tripid"), Collectors.mapping(v -> v, Collectors.toList()))
		);
		DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
		List<DynamicObject> currentTripOrders = null;
		String currentSourcetripid;
		// Orders of one source trip are mapped to the last row of each run of equal
		// tripentrysourceid values, when the next id differs; for rows A, A, B, trip A's orders go
		// to the second row and B's after the loop.
		for (int i = 0; i < targetTripEntrys.size(); i++) {
			DynamicObject targetTripEntry = targetTripEntrys.get(i);
			currentSourcetripid = targetTripEntry.getString("tripentrysourceid");
			//来源行程切换时，将上一个行程的订单映射到上一个行程
			if (i > 0 && currentTripOrders != null && !currentSourcetripid.equals(targetTripEntrys.get(i - 1).getString("tripentrysourceid"))) {
				initMappingOrders(targetBill, targetTripEntrys.get(i - 1), currentTripOrders, orderExpenseDetailContext);
			}
			// Overwritten on every row, so after the loop it holds the last row's orders, or null
			// when that trip has none.
			currentTripOrders = notReimbursedOrderTripIdMap.get(currentSourcetripid);
			if (currentTripOrders == null || currentTripOrders.isEmpty()) {
				continue;
			}
			//从剩余订单中移除当前行程的订单
			noTripIdNotReimbursedOrderList.removeAll(currentTripOrders);
		}
		Long forEndTime = System.currentTimeMillis();
		//匹配餐补订单
		dealMealOrderBill(targetBill, noTripIdNotReimbursedOrderList, targetTripEntrys, orderExpenseDetailContext);

		Long mealOrderEndTime = System.currentTimeMillis();
		//将最后一个行程的订单映射到最后一个行程
		DynamicObject lastTargetTripEntry = targetTripEntrys.get(targetTripEntrys.size() - 1);
		// Completes the run-based mapping for the final run; expects targetTripEntrys to have at
		// least one row.
		initMappingOrders(targetBill, lastTargetTripEntry, currentTripOrders, orderExpenseDetailContext);
		Long travlerOrdersFirstEndTime = System.currentTimeMillis();
		//将剩余订单映射到有行程信息的行程
		for (DynamicObject targetTripEntry : targetTripEntrys) {
			// Rows with no dates and no cities are skipped; rows are tried in order and each call
			// removes what it maps, so a leftover order goes to the first row that accepts it.
			if (targetTripEntry.get("startdate") == null && targetTripEntry.get("enddate") == null && targetTripEntry.get("from") == null && targetTripEntry.get("to") == null) {
				continue;
			}
			initMappingOrders(targetBill, targetTripEntry, noTripIdNotReimbursedOrderList, orderExpenseDetailContext);
		}


		Long travlerOrdersSecondEndTime = System.currentTimeMillis();
		// 回填报销单头金额
		TripReimburseServiceHelper.updateBillHeadAmount(targetBill);
		// spend1 is the trip loop, spend2 meal matching, spend3 the last-trip mapping and spend
		// the leftover pass.
		logger.info("TripReqInterBillToCardGridReimburseConvertPlugin.genOrderEntrys 出差申请单下推耗费 {},spend1:{},spend2:{},spend3:{},spend:{}",
				System.currentTimeMillis() - time,
				forEndTime - time,
				mealOrderEndTime - forEndTime,
				travlerOrdersFirstEndTime - mealOrderEndTime,
				travlerOrdersSecondEndTime - travlerOrdersFirstEndTime);

		// 存在多个币种时，设置单头多币种标识
		Set currencySet = new HashSet();
		Long headCurrencyId = ErCommonUtils.getPk(targetBill.getDynamicObject("currency"));
		if (null != headCurrencyId) {
			currencySet.add(headCurrencyId);
		}
		for (DynamicObject entry : targetTripEntrys) {
			DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
			for (DynamicObject dynamicObject : entryentity) {
				Long curryid = ErCommonUtils.getPk(dynamicObject.get("entrycurrency"));
				if (null != curryid) {
					currencySet.add(curryid);
				}
			}
		}
		// E.g. header currency 1 and one expense row in currency 2 give two ids and set
		// iscurrency; a single currency leaves the field as it was.
		if (currencySet.size() > 1) {
			targetBill.set("iscurrency", Boolean.TRUE);
		}
	}

	/**
	 * 从map中拿出该费用项目下，币种相同的累加，不同的new
	 *
	 * @param targetBill       报销单
	 * @param targetTripEntry  报销单行程
	 * @param tripOrders       订单
	 * @param orderExpenseDetailContext 公共数据
	 */
	private void initMappingOrders(DynamicObject targetBill, DynamicObject targetTripEntry, List<DynamicObject> tripOrders,
								   OrderExpenseDetailContext orderExpenseDetailContext) {
		// A null or empty list maps nothing, which lets callers pass currentTripOrders even when
		// it is null.
		if (tripOrders == null || tripOrders.isEmpty()) {
			return;
		}

		DynamicObject company = targetBill.getDynamicObject("company");
		Long companyId = ErCommonUtils.getPk(company);
		// Without a company id no expense item can be looked up, so nothing is mapped.
		if (companyId == null) {
			return;
		}
		//key是费用项目和币种的拼接关键字
		DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");
		// Existing expense rows keyed by item and currency id, e.g. item 101 in currency 1 gives
		// "101_1"; if two rows share a key the first is kept.
		Map<String, DynamicObject> entryentityMap = new HashMap<>(entryentitys.size());
		for (DynamicObject entryentity : entryentitys) {
			Long expenseitemId = ErCommonUtils.getPk(entryentity.get("expenseitem_id"));
			Long entrycurrencyId = ErCommonUtils.getPk(entryentity.get("entrycurrency_id"));
			String key = expenseitemId + "_" + entrycurrencyId;
			entryentityMap.putIfAbsent(key, entryentity);
		}
		DynamicObjectCollection orderEntry = targetBill.getDynamicObjectCollection("orderentry");
		// Both flags are false unless travel daily control is on; they change how orders are
		// grouped and which expense item is picked.
		boolean existStationItem = ErStdConfig.isTravelDailyControlled()
				&& TripBusinessRelatDailyBusinessUtil.existStationOrderTripItem(companyId);
		boolean existDailyCtrlItem = ErStdConfig.isTravelDailyControlled()
				&& TripBusinessRelatDailyBusinessUtil.existDailyCtrlTripItem(companyId);
		// Orders without a currency are never grouped, so they are never mapped and stay in
		// tripOrders.
		Map<String, List<DynamicObject>> currencyOrderMap = tripOrders.stream().filter(v -> null != v.get("currency"))
				.collect(Collectors.groupingBy(v -> v.getString("currency"),
				Collectors.mapping(v -> v, Collectors.toList())));
		for (List<DynamicObject> value : currencyOrderMap.values()) {
			// 相同币种的订单
			Map<CardGridReimCreateOrderEntrysUtil.OrderGroupKey, List<DynamicObject>> operationtypeOrderMap
					= CardGridReimCreateOrderEntrysUtil.groupByServicetypeAndDateAndStation(value, existStationItem, existDailyCtrlItem);
			for (Map.Entry<CardGridReimCreateOrderEntrysUtil.OrderGroupKey, List<DynamicObject>> entry : operationtypeOrderMap.entrySet()) {
				CardGridReimCreateOrderEntrysUtil.OrderGroupKey groupKey = entry.getKey();
				final List<DynamicObject> dynamicObjectList = entry.getValue();
				DynamicObject firstOrder = dynamicObjectList.get(0);
				String operationtype = firstOrder.getString("operationtype");
				boolean tripstation = groupKey.isStationOrder();
				// A non-empty date on the group key marks a group split by day under daily
				// control.
				boolean byDate = StringUtils.isNotEmpty(groupKey.getDateIfDailyCtrl());
				Long currencyId = ErCommonUtils.getPk(firstOrder.get("currency"));
				// 根据订单业务类型获取行程费用明细分录的费用项目
				TripItemDataKey tripItemDataKey = new TripItemDataKey(operationtype, companyId);
				// Looks up the expense item in the shared TripItems built by buildTripItems for
				// this company.
				DynamicObject tripItem = orderExpenseDetailContext.getTripItems().get(
						tripItemDataKey, existStationItem, existDailyCtrlItem, tripstation, byDate);
				Long expenseitemId = ErCommonUtils.getPk(tripItem);
				String key = expenseitemId + "_" + currencyId;
				// A group with the same item and currency as an existing row is added into that
				// row; a newly appended row is not put into entryentityMap, so a later group with
				// the same key appends another row.
				DynamicObject oldentryentity = entryentityMap.get(key);
				DynamicObject entryentity;
				if (null != oldentryentity) {
					entryentity = oldentryentity;
				} else {
					//新增费用明细行
					entryentity = entryentitys.addNew();
				}
				// Orders reported as initialized are removed from tripOrders; since callers pass
				// their working lists, this is how mapped orders leave the remaining pool.
				List<DynamicObject> successInitOrderBills = CardGridReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, targetTripEntry, entryentity,
						orderEntry, dynamicObjectList, false, orderExpenseDetailContext, null);
				if (!successInitOrderBills.isEmpty()) {
					tripOrders.removeAll(successInitOrderBills);
				}
			}

		}


		// After all groups are placed, the expense rows are reordered and the trip row's total is
		// recomputed from them.
		TripReimCreateOrderEntrysUtil.adjuestExpenseDetailOrder(entryentitys);
		//汇总行程费用金额
		TripReimburseServiceHelper.updateTripEntryAmountNew(targetTripEntry);
	}

	/**
	 * 将餐补订单按城市和日期匹配到行程，未匹配的映射到第一个行程
	 *
	 * @param targetBill        报销单
	 * @param tripOrders        订单列表
	 * @param targetTripEntrys  行程
	 * @param orderExpenseDetailContext 公共数据
	 */
	private void dealMealOrderBill(DynamicObject targetBill, List<DynamicObject> tripOrders,
								   DynamicObjectCollection targetTripEntrys, OrderExpenseDetailContext orderExpenseDetailContext) {
		if (CollectionUtils.isEmpty(tripOrders)) {
			return;
		}
		//所有餐补费订单
		List<DynamicObject> mealOrderBills = Lists.newArrayListWithCapacity(16);
		for (DynamicObject orderBill : tripOrders) {
			String orderFormId = orderBill.getDynamicObjectType().getName();
			if (!StringUtils.equalsIgnoreCase(orderFormId, "er_mealbill")) {
				continue;
			}
			mealOrderBills.add(orderBill);
		}
		// Taken out of the caller's list, so later passes never offer them again, whether or not
		// they are matched here.
		tripOrders.removeAll(mealOrderBills);
		Map<Long, List<DynamicObject>> entryAndOrderBillMap = new HashMap<>(16);
		List<DynamicObject> notFitBills = Lists.newArrayListWithCapacity(16);
		// Priority per meal order: the first row matching both city and date wins and ends the
		// scan; otherwise the last row matching city only; otherwise the last row matching date
		// only; otherwise the first trip row.
		for (DynamicObject mealOrderBill : mealOrderBills) {
			Map<String, Long> allMatchMap = new HashMap<>(2);
			Map<String, Long> cityMatchMap = new HashMap<>(2);
			Map<String, Long> dateMatchMap = new HashMap<>(2);
			// 订单发生日期
			Date happendDate = mealOrderBill.getDate("happenddate");
			String mealCityName = mealOrderBill.getString("mealcityname");
			String orderNum = mealOrderBill.getString("ordernum");
			for (DynamicObject targetTripEntry : targetTripEntrys) {
				DynamicObject toCity = (DynamicObject) targetTripEntry.get("to");
				String toCityName = "";
				if (toCity != null) {
					toCityName = toCity.getLocaleString("name").getLocaleValue();
				}
				Date startDate = targetTripEntry.getDate("startdate");
				Date endDate = targetTripEntry.getDate("enddate");
				// Rows are identified by tripentrysourceid and later resolved back to the first
				// row holding that value.
				Long pk = targetTripEntry.getLong("tripentrysourceid");
				boolean fitCity = judgeCity(mealCityName, toCityName);
				boolean fitDate = judgeDate(startDate, endDate, happendDate);
				if (fitCity && fitDate) {
					allMatchMap.put(orderNum, pk);
					break;
				}
				if (fitCity) {
					cityMatchMap.put(orderNum, pk);
					continue;
				}
				if (fitDate) {
					dateMatchMap.put(orderNum, pk);
				}
			}
			// E.g. a meal in "上海市" dated inside the dates of the second row, whose destination is
			// "上海", matches both and goes to that row.
			if (allMatchMap.containsKey(orderNum)) {
				putDataToMap(allMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
			} else if (cityMatchMap.containsKey(orderNum)) {
				putDataToMap(cityMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
			} else if (dateMatchMap.containsKey(orderNum)) {
				putDataToMap(dateMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
			} else {
				notFitBills.add(mealOrderBill);
			}
		}
		if (CollectionUtils.isNotEmpty(notFitBills)) {
			// Meal orders that matched no row by city or date all go to the first trip row.
			initMappingOrders(targetBill, targetTripEntrys.get(0), notFitBills, orderExpenseDetailContext);
		}
		Set<Map.Entry<Long, List<DynamicObject>>> entries = entryAndOrderBillMap.entrySet();
		for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
			Long pk = entry.getKey();
			// When several rows share the source id, the first of them receives the meal orders.
			DynamicObject tripEntry = targetTripEntrys.stream().filter(dynamicObject ->
					Objects.equals(dynamicObject.getLong("tripentrysourceid"), pk)).findFirst().get();
			initMappingOrders(targetBill, tripEntry, entryAndOrderBillMap.get(pk), orderExpenseDetailContext);
		}
	}

	private void putDataToMap(Long pk, DynamicObject mealOrderBill,
							  Map<Long, List<DynamicObject>> entryAndOrderBillMap) {
		// Appends the meal order to the list for its trip row, creating the list on first use.
		if (!entryAndOrderBillMap.containsKey(pk)) {
			List<DynamicObject> bills = Lists.newArrayListWithCapacity(16);
			bills.add(mealOrderBill);
			entryAndOrderBillMap.put(pk, bills);
		} else {
			List<DynamicObject> dynamicObjects = entryAndOrderBillMap.get(pk);
			dynamicObjects.add(mealOrderBill);
			entryAndOrderBillMap.put(pk, dynamicObjects);
		}
	}

	/**
	 * 判断日期
	 *
	 * @param startDate 开始日期
	 * @param endDate   结束日期
	 * @param happendDate 发生日期
	 */
	private boolean judgeDate(Date startDate, Date endDate, Date happendDate) {
		// Compared by day and inclusive of both ends; a row without start or end date, or an
		// order without a date, never matches.
		if (startDate == null || endDate == null || happendDate == null) {
			return false;
		}
		Date happendDay = DateUtils.truncate(happendDate, Calendar.DATE);
		return !happendDay.after(DateUtils.truncate(endDate, Calendar.DATE))
				&& !happendDay.before(DateUtils.truncate(startDate, Calendar.DATE));
	}

	/**
	 * 去掉行政区划后缀后判断城市名是否一致
	 *
	 * @param mealCityName 城市名
	 * @param toCityName   到达地
	 */
	private boolean judgeCity(String mealCityName, String toCityName) {
		// Drops exactly one trailing character when the name ends with a suffix from
		// judgeCityName, so "上海市" and "上海" both compare as "上海".
		if (judgeCityName(mealCityName)) {
			mealCityName = mealCityName.substring(0, mealCityName.length() - 1);
		}
		if (judgeCityName(toCityName)) {
			toCityName = toCityName.substring(0, toCityName.length() - 1);
		}
		// StringUtils.equals treats two nulls as equal, but a missing destination becomes "",
		// which never equals a non-empty meal city.
		return StringUtils.equals(mealCityName, toCityName);
	}

	//判断是否是广义行政区划
	private static boolean judgeCityName(String cityName) {
		// Suffixes come from ResManager resources, so the check follows whatever text those
		// resources load.
		return null != cityName &&
				(cityName.endsWith(ResManager.loadKDString("市", "CitySuffix_0", "fi-er-business", new Object[0])) ||
						cityName.endsWith(ResManager.loadKDString("区", "CitySuffix_1", "fi-er-business", new Object[0])) ||
						cityName.endsWith(ResManager.loadKDString("县", "CitySuffix_2", "fi-er-business", new Object[0])) ||
						cityName.endsWith(ResManager.loadKDString("自治区", "CitySuffix_3", "fi-er-business", new Object[0])));
	}

	private void buildExchangeRates(OrderExpenseDetailContext orderExpenseDetailContext, List<DynamicObject> orderList,
									DynamicObject targetBill) {
		// Without orders or a target bill no rates are cached in the context.
		if (null == orderList || orderList.isEmpty() || null == targetBill) {
			return;
		}
		DynamicObject company = targetBill.getDynamicObject("company");
		// A missing company or currency is keyed as 0; a missing bizdate uses the current time in
		// the key, while the raw, possibly null value is passed to the rate lookup.
		Long companyId = ((company == null) ? Long.valueOf(0L) : ErCommonUtils.getPk(company));
		Object tripReimCurrency = targetBill.getDynamicObject("currency");
		Long tripReimCurrencyId = ((tripReimCurrency == null) ? Long.valueOf(0L) : ErCommonUtils.getPk(tripReimCurrency));
		Object bizDate = targetBill.get("bizdate");
		Date bizDateDate = (bizDate == null) ? new Date() : (Date) bizDate;

		ExchangeRates exchangeRates = orderExpenseDetailContext.getExchangeRates();
		for (DynamicObject order : orderList) {
			Object orderCurrency = order.get("currency");
			Long orderCurrencyId = ((orderCurrency == null) ? Long.valueOf(0L) : ErCommonUtils.getPk(orderCurrency));
			Object costCompany = order.get("expcommitcomnum");
			Long costCompanyId = (costCompany == null) ? Long.valueOf(0L) : ErCommonUtils.getPk(costCompany);
			ExchangeRateDataKey exchangeRateDataKey = new ExchangeRateDataKey(
					companyId, costCompanyId, orderCurrencyId, tripReimCurrencyId, bizDateDate);
			// One lookup per distinct key; e.g. ten orders sharing company, cost company and
			// currency cause a single call.
			if (!exchangeRates.exist(exchangeRateDataKey)) {
				Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId,
						costCompany, orderCurrencyId, tripReimCurrencyId, bizDate);
				ExchangeRateDataObject exchangeRateDataObject = new ExchangeRateDataObject(exchangeRateDataKey, exchangeMap);
				exchangeRates.put(exchangeRateDataObject);
			}
		}
	}

	private void buildTripItems(OrderExpenseDetailContext orderExpenseDetailContext, DynamicObject targetBill)
	{
		if (null == targetBill) {
			return;
		}
		DynamicObject company = targetBill.getDynamicObject("company");
		Long companyId = ((company == null) ? Long.valueOf(0L) : ErCommonUtils.getPk(company));
		// Expense items for the bill's company, or for id 0 when the bill has no company.
		DynamicObject[] tripItemDyObjs = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(companyId);
		if (tripItemDyObjs != null) {
			List<TripItemDataObject> tripItemlist = new ArrayList<>(tripItemDyObjs.length);
			for (DynamicObject tripItem : tripItemDyObjs) {
				String operationType = tripItem.getString("operationtype");
				// A null operation type becomes "", giving a set with one empty string; "A,B"
				// gives {A, B}.
				operationType = (operationType == null) ? "" : operationType;
				HashSet<String> operationTypeSet = new HashSet<>();
				Collections.addAll(operationTypeSet, operationType.split(","));
				TripItemDataObject tripItemDataObject = new TripItemDataObject(operationTypeSet, tripItem);
				tripItemlist.add(tripItemDataObject);
			}
			// The map holds only the target bill's company, so item lookups under any other
			// company id find nothing here.
			Map<Long, List<TripItemDataObject>> orgTripItemMap = new HashMap<>();
			orgTripItemMap.put(companyId, tripItemlist);
			TripItems tripItems = new TripItems(orgTripItemMap);
			orderExpenseDetailContext.setTripItems(tripItems);
		}
	}

	private void buildTripareaOrgCtrlFilter(OrderExpenseDetailContext orderExpenseDetailContext, DynamicObject targetBill) {
		if (null == targetBill) {
			return;
		}
		DynamicObject company = targetBill.getDynamicObject("company");
		Long companyId = ((company == null) ? Long.valueOf(0L) : ErCommonUtils.getPk(company));
		// The bill field that holds the area org is named by getTripAreaOrgType.
		String orgType = ErCommonUtils.getTripAreaOrgType();
		DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);
		Long areaUseOrgId = ((areaUseOrg == null) ? Long.valueOf(0L) : ErCommonUtils.getPk(areaUseOrg));
		Map<Long, QFilter> tripAreaOrgCtrlFilterMap = new HashMap<>();
		// Equal ids, including both being 0, give one filter under that id; otherwise the company
		// and the area org each get their own filter.
		if (Long.compare(companyId, areaUseOrgId) == 0) {
			//公司与适用组织一致时只取公司的过滤条件
			QFilter baseFilter = BaseDataServiceHelper.getBaseDataProFilter("er_triparea", companyId, "id");
			tripAreaOrgCtrlFilterMap.put(companyId, baseFilter);
		} else {
			QFilter companyIdBaseFilter = BaseDataServiceHelper.getBaseDataProFilter("er_triparea", companyId, "id");
			QFilter areaUseOrgIdBaseFilter = BaseDataServiceHelper.getBaseDataProFilter("er_triparea", areaUseOrgId, "id");
			tripAreaOrgCtrlFilterMap.put(companyId, companyIdBaseFilter);
			tripAreaOrgCtrlFilterMap.put(areaUseOrgId, areaUseOrgIdBaseFilter);
		}
		orderExpenseDetailContext.setTripAreaOrgCtrlFilterMap(tripAreaOrgCtrlFilterMap);
	}
}
