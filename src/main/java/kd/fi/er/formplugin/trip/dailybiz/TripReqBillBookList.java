/*
 * Drives three toolbar actions on a trip request or vehicle request bill list: booking travel,
 * refreshing order data for one trip request, and manually pushing one request to the enabled
 * travel suppliers. beforeItemClick validates a "book" click and, when reservation control needs
 * no request bill, leaves a "dotneedreqbill" flag and the employee number in the page cache.
 * itemClick then opens the er_bookchoose modal, and closedCallBack reads that flag to build the
 * parameters for the trip page. The push opens a progress modal and runs on a background thread
 * that reports through the page cache keys "serverName", "task_percent" and "traceId". When the
 * progress modal closes, closedCallBack sums up per-supplier results from the er_trip_log rows
 * that carry that trace id.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class TripReqBillBookList extends AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(TripReqBillBookList.class);

	@SuppressWarnings("Duplicates")
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		boolean haveEnbleServer = TripCommonUtil.reqBookIsEnableServer(true);
		if (!haveEnbleServer) {
			getView().setVisible(false, "book");
		}
		// The refresh button stays visible only while at least one of the two listed supplier
		// numbers has an enabled row.
		Boolean btnIsVisible = TripCommonUtil.reqBtnIsVisible(new QFilter[]{
				new QFilter("number", "in", Arrays.asList("CHAILVYIHAO","XIECHENG")),
				new QFilter("enable", "=", "1")
		});
		if (!btnIsVisible) {
			getView().setVisible(false, "refreshorderbill");
		}
		//手动同步推送按钮
		Boolean reqPushBtnIsVisible = TripCommonUtil.reqBtnIsVisible(new QFilter[]{
				new QFilter("number", "in", Arrays.asList(Supplier.CHAILVYIHAO.getValue(),
						Supplier.XIECHENG.getValue(), Supplier.DIDI.getValue(), Supplier.TONGCHENG.getValue(),
						Supplier.ALI.getValue(), Supplier.QICHENG.getValue(), Supplier.GAODE.getValue(), Supplier.MEIYA.getValue())),
				new QFilter("enable", "=", "1")
		});
		// This supplier list matches the serverList queried in pushApplyBill, so the button shows
		// only when the background push has at least one enabled supplier to work on.
		if(!reqPushBtnIsVisible){
			getView().setVisible(false, "pushapplybill");
		}
	}

	@SuppressWarnings({"Duplicates", "unchecked"})
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Only "book" is checked here. The refresh and push keys run their own selection checks in
		// itemClick.
		if ("book".equals(itemKey)) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();

			Long userId = RequestContext.get().getCurrUserId();
			DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");

			// The main job is the first user entry row whose ispartjob is false. Its department
			// decides the company whose reservation-control parameter applies.
			Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity")
					.stream()
					.filter(row -> !row.getBoolean("ispartjob"))
					.findFirst();

			// Defaults to "0" when the user has no main-job row. That sends the click down the
			// no-request-bill path below.
			String tripReverseControlType = "0";
			if (mainJobOp.isPresent()) {
				Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
				tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
			}

			// Type "0", or type "1" with the user on an enabled business whitelist entry, lets
			// booking go on without a selected bill. The click is not cancelled, even with zero or
			// several rows selected, because the selection checks come after this return. Any
			// other type falls through to validating the selected bill.
			if (StringUtils.equals(tripReverseControlType, "0")
					|| (StringUtils.equals(tripReverseControlType, "1") && QueryServiceHelper.exists("er_businesswhitelist", new QFilter[]{
					new QFilter("user", "=", userId),
					new QFilter("enble", "=", Boolean.TRUE)
			}))
			) {
				// itemClick only tests whether this key is present. closedCallBack removes both
				// keys once the booking choice returns.
				getView().getPageCache().put("dotneedreqbill", "true");
				getView().getPageCache().put("employeeNumber", userInfo.getString("number"));
				return;
			}
			if (selectedRows.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TripReqBillBookList_0", "fi-er-formplugin"));
				evt.setCancel(true);
				return;
			}
			if (selectedRows.getBillListSelectedRowCollection().size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条出差申请单进行预订。", "TripReqBillBookList_1", "fi-er-formplugin"));
				evt.setCancel(true);
				return;
			}
			// Reached only with exactly one selected bill, so the first row's primary key, cast to
			// Long, is the bill to validate.
			Long pkId = (Long) selectedRows.get(0).getPrimaryKeyValue();
			String billFormId = ((ListView) this.getView()).getBillFormId();
			DynamicObject reqObject = QueryServiceHelper.queryOne(billFormId, "isloan,billstatus,applier.id",
					new QFilter[]{new QFilter("id", "=", pkId)});
			// The whitelist answer for the bill's applier decides which statuses may book.
			// Whitelisted appliers may also book while the bill is still in progress.
			Boolean isNoApprovabook = CommonServiceHelper.noApprovaWhiteList(reqObject.getLong("applier.id"), "1");

			// Branches are tried in order. A non-loan bill of a non-whitelisted applier needs
			// status E. A whitelisted applier's non-loan bill may be B, C or E. A loan bill is
			// refused unless travel_loan_support_booking is 1, and then it must be G. Example:
			// isloan true, loanBook 1, status E skips the first three branches and is cancelled by
			// the last one.
			String status = reqObject.getString("billstatus");
			boolean isloan = reqObject.getBoolean("isloan");
			//差旅支持预定
			int loanBook = TripSyncConfigUtil.getIntValue("travel_loan_support_booking", 0);
			// 出差借款单是否支持预订
			if (isloan && loanBook != 1) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("出差借款单不允许预订，请填写出差申请单进行预订。", "TripReqBillBookList_4", "fi-er-formplugin"));
			} else if (!isNoApprovabook && !"E".equals(status) && !isloan) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("出差申请单状态为审批通过才可以预订。", "TripReqBillBookList_2", "fi-er-formplugin"));
			} else if (
					isNoApprovabook
							&& !"B".equals(status)
							&& !"C".equals(status)
							&& !"E".equals(status)
							&& !isloan
			) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("出差申请单状态为已提交、审核中或者审批通过才可预订。", "TripReqBillBookList_3", "fi-er-formplugin"));
			}
			// 已付款出差借款单支持预订
			else if (isloan && !"G".equals(status)) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("出差申请单(借)状态为已付款才可预订。", "TripReqBillBookList_21", "fi-er-formplugin"));
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Runs only when beforeItemClick did not cancel the click.
		if (itemKey.equals("book")) {
			Set<Boolean> trialTripBusniessOrgSet = TripCommonUtil.getTrialTripBusniessOrgSet();
			// A set holding only false blocks booking with a message. A null set, an empty set, or
			// a set containing true lets it go on.
			if (trialTripBusniessOrgSet != null && trialTripBusniessOrgSet.size() == 1 && trialTripBusniessOrgSet.contains(false)) {
				this.getView().showMessage(ResManager.loadKDString("暂未开通商旅预订试点功能，敬请期待。", "TripReqBillBookList_5", "fi-er-formplugin"));
				return;
			}
			Map<String, Object> paraMap = new HashMap<>();
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			Long billId = null;
			// The selection may be empty here, because the no-request-bill path in beforeItemClick
			// skips the selection checks.
			if (CollectionUtils.isNotEmpty(selectedRows)) {
				ListSelectedRow selectedRow = selectedRows.get(0);
				billId = (Long) selectedRow.getPrimaryKeyValue();
			}
			// With a request bill required, the validated id goes in as billId. On the flag path
			// it goes in as applyBillId, and only if a row happened to be selected.
			if (getPageCache().get("dotneedreqbill") == null) {
				paraMap.put("billId", billId);
			} else if (billId != null) {
				paraMap.put("applyBillId", billId);
			}
			// closedCallBack's "er_bookchoose" case handles what this modal returns: "key", and on
			// the request-bill path "billId".
			FormModel formModel = new FormModel("er_bookchoose", ResManager.loadKDString("商旅选择", "TripReqBillBookList_6", "fi-er-formplugin"), "1", true);
			formModel.setShowType(ShowType.Modal);
			formModel.setCustomParam(paraMap);
			ShowPageUtils.showPage(formModel, this);
		} else if ("refreshorderbill".equals(itemKey)) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// beforeItemClick does not cover this key, so the one-bill selection is enforced here.
			// Nothing is cancelled; the method just returns after the tip.
			if (selectedRows.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择出差申请单。", "TripReqBillBookList_8", "fi-er-formplugin"));
				return;
			}
			if (selectedRows.getBillListSelectedRowCollection().size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("仅支持单选出差申请单更新订单数据，请重新选择。", "TripReqBillBookList_9", "fi-er-formplugin"));
				return;
			}
			Long pkId = (Long) selectedRows.get(0).getPrimaryKeyValue();
			String billFormId = ((ListView) this.getView()).getBillFormId();
			DynamicObject reqObject = QueryServiceHelper.queryOne(billFormId, "isloan,billstatus,applier.id,billno",
					new QFilter[]{new QFilter("id", "=", pkId)});
			boolean isloan = reqObject.getBoolean("isloan");
			if (isloan) {
				this.getView().showTipNotification(ResManager.loadKDString("不支持选择“出差申请单（借）”更新订单信息，请重新选择。", "TripReqBillBookList_10", "fi-er-formplugin"));
				return;
			}
			// Orders are updated by bill number as a one-item list. A failure shows an error
			// notification and is logged, not rethrown.
			String billno = reqObject.getString("billno");
			try {
				TripNotReimbursedOrderUtil.updateOrderBillByReq(Collections.singletonList(billno));
				this.getView().showSuccessNotification(ResManager.loadKDString("已更新商旅订单数据。", "TripReqBillBookList_11", "fi-er-formplugin"));
			} catch (Exception ex) {
				this.getView().showErrorNotification(ResManager.loadKDString("更新商旅订单数据失败。", "TripReqBillBookList_12", "fi-er-formplugin"));
				logger.error("更新商旅订单信息失败:", ex);
			}
		} else if("pushapplybill".equals(itemKey)){
			// Exceptions from pushApplyBill are only logged, so the user sees no notification for
			// them. Once the background thread starts, its own failures never reach this catch.
			try {
				pushApplyBill();
			} catch (Exception e) {
				logger.error("申请单同步推送错误:", e);
			}
		}
	}

	/**
	 *  出差申请单，用车申请单手动同步推送
	 */
	private void pushApplyBill() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要手动同步的申请单（仅支持单选）。", "TripReqBillBookList_13", "fi-er-formplugin"));
			return;
		}
		if (selectedRows.getBillListSelectedRowCollection().size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("仅支持手动同步单张申请单，请重新选择。", "TripReqBillBookList_14", "fi-er-formplugin"));
			return ;
		}
		ListView view = (ListView) this.getView();
		String billFormId = view.getBillFormId();
		DynamicObject dynamicObject = null;
		boolean vehicleExtJudge = Boolean.FALSE;
		// Both trip request forms are read through getReqBill and vehicle bills through
		// getVehicleBill. Any other list form is refused before anything is pushed.
		if("er_tripreqbill".equals(billFormId) || "er_tripreqbill_inter".equals(billFormId)){
			dynamicObject = getReqBill(selectedRows);
			if (dynamicObject == null) {
				this.getView().showTipNotification(ResManager.loadKDString("数据库无法查询到数据，请刷新页面后尝试。", "TripAutoOpenedListPlugin_2", "fi-er-formplugin"));
				return;
			}
			boolean isloan = dynamicObject.getBoolean("isloan");
			if (isloan) {
				this.getView().showTipNotification(ResManager.loadKDString("不支持同步“出差申请单（借）”，请重新选择。", "TripReqBillBookList_15", "fi-er-formplugin"));
				return;
			}
		}else if("er_dailyvehiclebill".equals(billFormId)){
			dynamicObject = getVehicleBill(selectedRows);
			if (dynamicObject == null) {
				this.getView().showTipNotification(ResManager.loadKDString("数据库无法查询到数据，请刷新页面后尝试。", "TripAutoOpenedListPlugin_2", "fi-er-formplugin"));
				return;
			}
			// When the company's syncvehiclebilltotrip parameter is "1", vehicle bills in status
			// B, C or E may be pushed whatever the applier's whitelist state, and the check below
			// is skipped. Otherwise vehicle bills go through the same rule as trip bills.
			Object paramValue = ErCommonUtils.getEMParameter(dynamicObject.getLong("company"), "syncvehiclebilltotrip");
			if("1".equals(paramValue)){
				vehicleExtJudge=Boolean.TRUE;
				if (!Arrays.asList("B", "C", "E").contains(dynamicObject.getString("billstatus"))) {
					this.getView().showTipNotification(ResManager.loadKDString("不可同步该单据状态的申请单，请重新选择。", "TripReqBillBookList_16", "fi-er-formplugin"));
					return;
				}
			}
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("暂时只支持出差申请单和用车申请单的同步。", "TripReqBillBookList_20", "fi-er-formplugin"));
			return;
		}
		// Without the extended vehicle rule, a non-whitelisted applier's bill must be in status E.
		// A whitelisted applier's bill may be in B, C or E.
		Long applierId = dynamicObject.getLong("applier.id");
		boolean noApprovaBook = CommonServiceHelper.noApprovaWhiteList(applierId, "1");
		if (!vehicleExtJudge) {
			if (!noApprovaBook) {
				String billstatus = dynamicObject.getString("billstatus");
				if (!"E".equals(billstatus)) {
					this.getView().showTipNotification(ResManager.loadKDString("不可同步该单据状态的申请单，请重新选择。", "TripReqBillBookList_16", "fi-er-formplugin"));
					return;
				}
			} else if (!Arrays.asList("B", "C", "E").contains(dynamicObject.getString("billstatus"))) {
				this.getView().showTipNotification(ResManager.loadKDString("不可同步该单据状态的申请单，请重新选择。", "TripReqBillBookList_16", "fi-er-formplugin"));
				return;
			}
		}

		// The progress modal opens before the thread starts. needCallBack makes its close reach
		// closedCallBack's "er_progressbar_trip" case, which builds the result summary.
		Map<String,Object> paramMap=new HashMap<>();
		paramMap.put("formId", "er_progressbar_trip");
		paramMap.put("showType", ShowType.Modal);
		paramMap.put("needCallBack", Boolean.TRUE);
		ShowPageUtils.showWebForm(paramMap,this);

		// These copies let the Runnable use the bill and the page cache. The thread reports
		// progress only through the cache, never through the view.
		DynamicObject finalDynamicObject = dynamicObject;
		IPageCache pageCache = this.getPageCache();
		ThreadService.execute(new Runnable(){
			@Override
			public void run() {
				// The trace id is cached so closedCallBack can find the er_trip_log rows written
				// during this push. The thread runs with the RequestContext passed to
				// ThreadService.execute.
				String traceId = RequestContext.get().getTraceId();
				pageCache.put("traceId", traceId);
				try {
					Map<String,Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
					orgIdAndCompanyIdMap.put("orgId", finalDynamicObject.getLong("org"));
					orgIdAndCompanyIdMap.put("companyId", finalDynamicObject.getLong("company"));
					List<String> serverList = Arrays.asList(Supplier.CHAILVYIHAO.getValue(), Supplier.XIECHENG.getValue(), Supplier.DIDI.getValue(), Supplier.TONGCHENG.getValue()
							, Supplier.ALI.getValue(), Supplier.GAODE.getValue(), Supplier.QICHENG.getValue(), Supplier.MEIYA.getValue());
					DynamicObjectCollection servers = QueryServiceHelper.query("er_biz_info", "name,number",
							new QFilter[]{new QFilter("number", "in", serverList), new QFilter("enable", "=", "1")});
					// With no enabled supplier the thread returns at once. The finally block still
					// sets the progress to 100.
					if(CollectionUtils.isEmpty(servers)){
						return;
					}
					// The step is 99 divided by the supplier count, in integer division, and
					// supplier n reports n times the step. With 3 suppliers the step is 33, so the
					// progress reads 33, 66, 99, then 100 from finally. A supplier skipped by
					// continue does not increment size, so the next one reports the same
					// percentage.
					int size=1;
					int i=99/servers.size();
					for (DynamicObject server : servers) {
						pageCache.put("serverName",server.getString("name"));
						pageCache.put("task_percent", String.valueOf(size*i));
						try {
							//校验单据是否需要生成
							boolean result = TripCommonUtil.checkIsNeedBill(server.getString("number"), orgIdAndCompanyIdMap, billFormId);
							if (!result) {
								logger.info("当前申请单{},服务商{},申请单同步类型不符合要求", finalDynamicObject.getString("billno"),server);
								continue;
							}
							//出差申请单
							if ("er_tripreqbill".equals(billFormId) || "er_tripreqbill_inter".equals(billFormId)) {
								TripCommonUtil.reqPush(finalDynamicObject.getString("billno"),
										finalDynamicObject.getString("id"), server.getString("number"), "1");
							}
							// 用车申请单
							if ("er_dailyvehiclebill".equals(billFormId)) {
								CommonServiceHelper.dailyVehicleBillPush(finalDynamicObject.getLong("applier.id"), finalDynamicObject.getString("billno"),
										finalDynamicObject.getString("id"), server.getString("number"), "1");
							}
						} catch (Exception e) {
							logger.error("申请单同步error:",e);
						}
						size++;
					}
				}finally {
					// Setting 100 in finally ends the progress even after an early return or an
					// uncaught error in the loop.
					pageCache.put("task_percent","100");
				}
			}
		}, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
	}

	/**
	 * 用车申请单
	 */
	private DynamicObject getVehicleBill(ListSelectedRowCollection selectedRows) {
		// Always queries er_dailyvehiclebill for the first selected row. It returns null when no
		// row matches, and the caller checks for that.
		Long pkId = (Long) selectedRows.get(0).getPrimaryKeyValue();
		return  QueryServiceHelper.queryOne("er_dailyvehiclebill", "id,billstatus,applier.id,billno,company,org",
				new QFilter[]{new QFilter("id", "=", pkId)});
	}

	/**
	 * 出差申请单 获取单据
	 */
	private DynamicObject getReqBill(ListSelectedRowCollection selectedRows) {
		// Uses the current list's form id, so it serves both trip request forms. Unlike the
		// vehicle query, it also reads isloan.
		Long pkId = (Long) selectedRows.get(0).getPrimaryKeyValue();
		String billFormId = ((ListView) this.getView()).getBillFormId();
		return QueryServiceHelper.queryOne(billFormId, "id,isloan,billstatus,applier.id,billno,company,org",
				new QFilter[]{new QFilter("id", "=", pkId)});
	}

	@SuppressWarnings("rawtypes")
	@Override
	@SdkDeprecated
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Map<String, Object> custParaMap;
		switch (actionId) {
			case "er_bookchoose":
				// Null return data means the choice modal closed without a selection. Nothing
				// opens, and any booking flag stays in the cache.
				if (e.getReturnData() == null) {
					break;
				}
				Map returnData = (Map) e.getReturnData();
				String key = (String) returnData.get("key");
				// On the flag path the trip page gets only dotneedreqbill and the employee number.
				// Removing both keys keeps a later request-bill booking from being treated as the
				// flag path.
				if (getPageCache().get("dotneedreqbill") != null) {
					custParaMap = new HashMap<>();
					custParaMap.put("dotneedreqbill", true);
					custParaMap.put("employeeNumber", getView().getPageCache().get("employeeNumber"));
					getView().getPageCache().remove("dotneedreqbill");
					getView().getPageCache().remove("employeeNumber");
				} else {
					Long billId = (Long) returnData.get("billId");
					ListView listView = (ListView) this.getView();
					String billFormId = listView.getBillFormId();
					// Only er_tripreqbill uses getBusinessSectionInfo. Every other form,
					// er_tripreqbill_inter included, uses getNewBusinessSectionInfo. A null map
					// shows an itinerary error and no trip page opens.
					if (billFormId.equals("er_tripreqbill")) {
						custParaMap = TripCommonUtil.getBusinessSectionInfo(billId);
					} else {
						custParaMap = TripCommonUtil.getNewBusinessSectionInfo(billId);
					}
					if (custParaMap == null) {
						this.getView().showErrorNotification(ResManager.loadKDString("出差申请单行程信息错误。", "TripReqBillBookList_7", "fi-er-formplugin"));
						return;
					}
					custParaMap.put("applyBillNumber", custParaMap.get("applyBillNumber"));
				}
				handleBookingBill(key, custParaMap);
				break;
			case "er_progressbar_trip":
				try {
					ListView listView = (ListView) this.getView();
					String billFormId = listView.getBillFormId();
					// The label must equal the function value stored in er_trip_log for this kind
					// of bill. For any other form it stays empty.
					String function="";
					//出差
					if("er_tripreqbill".equals(billFormId) || "er_tripreqbill_inter".equals(billFormId)){
						function=ResManager.loadKDString("出差申请单","ErAccountChangeBillPlugin_04", "fi-er-formplugin");
					}
					//用车
					if("er_dailyvehiclebill".equals(billFormId)){
						function=ResManager.loadKDString("用车申请单","ErHomeAddNewDialogPlugin_6", "fi-er-formplugin");
					}
					String traceId = getPageCache().get("traceId");
					DynamicObjectCollection logs = QueryServiceHelper.query("er_trip_log", "server,status", new QFilter[]{
							new QFilter("traceid", "=", traceId),
							new QFilter("function", "=", function)
					});
					// Status A marks a supplier's success and B its failure. A supplier with both
					// counts only as a success after removeAll. Example: rows X:A, Y:B, X:B give
					// success {X} and fail {Y}, so the mixed message appears. With no log rows
					// both sets are empty, and the success message shows because failSet is tested
					// first.
					Set<String> successSet = logs.stream()
							.filter(obj -> obj.getString("status").equals("A"))
							.map(obj -> obj.getString("server"))
							.collect(Collectors.toSet());
					Set<String> failSet = logs.stream()
							.filter(obj -> obj.getString("status").equals("B"))
							.map(obj -> obj.getString("server"))
							.collect(Collectors.toSet());
					failSet.removeAll(successSet);
					if (CollectionUtils.isEmpty(failSet)) {
						getView().showSuccessNotification(ResManager.loadKDString("申请单同步完成。", "TripReqBillBookList_17", "fi-er-formplugin"));
					} else if (CollectionUtils.isEmpty(successSet)) {
						getView().showErrorNotification(ResManager.loadKDString("申请单同步失败。", "TripReqBillBookList_18", "fi-er-formplugin"));
					} else {
						String successStr = String.join("，", successSet);
						String failStr = String.join("，", failSet);
						getView().showTipNotification(String.format(ResManager.loadKDString("申请单同步完成，%1$s同步成功，%2$s同步失败。", "TripReqBillBookList_19", "fi-er-formplugin"), successStr, failStr));
					}
				} catch (Exception ex) {
					logger.error("申请单同步提示报错:", ex);
				}
				break;
		}
	}

	@SuppressWarnings("Duplicates")
	private void handleBookingBill(String key, Map<String, Object> paraMap) {
		IFormView view = this.getView();
		paraMap.put("isPC", true);
		paraMap.put("key", key);
		TripCommonUtil.openTripPage(view, paraMap);
	}
}
