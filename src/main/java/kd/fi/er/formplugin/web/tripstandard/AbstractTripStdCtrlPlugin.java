/*
 * Keeps the travel-standard fields on a trip reimbursement bill in step with its data. Each detail
 * row ("entryentity") sits under a trip entry ("tripentry"). For each row the plugin looks up an
 * accommodation/allowance amount standard or a vehicle seat-grade standard, computes subsidy day
 * counts and high-season days, and flags rows that exceed the standard. Lifecycle events and
 * property changes funnel into updateAllStd or entryPropertyUpdateStd, which call
 * calcuHighSeasonDay, the update*Std writers and checkEntryStdIsOver in that order. The head
 * switch fields written by setStdControlFieldOnBillHead must be set before any isOpen* check or
 * StdPreCalContext reads them. Save and submit record whether any row is over, and a submit can be
 * held for a confirm dialog whose Yes re-invokes the operation.
 */
package kd.fi.er.formplugin.web.tripstandard;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.context.data.DepCompanyObj;
import kd.fi.er.business.tripstd.context.data.IncludeEmployeeObj;
import kd.fi.er.business.tripstd.context.data.UserComReimLevelObj;
import kd.fi.er.business.tripstd.context.data.UserDynamicObj;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripHighSeasonStandardUtil;
import kd.fi.er.business.utils.TripStandardCheckUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.SettlementTypeEnum;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.constant.formproperties.mainbill.trip.TripReimburseBill;
import kd.fi.er.common.type.SubsidiesDayParamEnum;
import kd.fi.er.common.utils.CharUtil;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;
import kd.fi.er.formplugin.web.tripstandard.util.TripVehicleStandardUtils;
import kd.sdk.fi.er.extpoint.tripstd.v2.ITripStdDaysFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for trip bill plugins. Subclasses can override the protected hooks
 * (getTravelersOfEntry, getEntryCurrency, getTripAreaOfEntry, afterCheckEntryStdIsOver, the check*
 * methods) to change how travelers, currency, area and the over result of a detail row are
 * obtained, while the recalculation order stays here.
 */
public abstract class AbstractTripStdCtrlPlugin extends AbstractBillPlugIn {

	private static Log logger = LogFactory.getLog(AbstractTripStdCtrlPlugin.class);

	/**
	 * 提交
	 */
	private static final String OP_SUBMIT = "submit";

	/**
	 * 保存
	 */
	private static final String OP_SAVE = "save";

	/**
	 * 二次确认事标识
	 */
	private final static String CONFIRM_AFTERSTDVALIDATE = "afterStdVdConfirm";

	/**
	 * 费用项目控制方式
	 */
	private final static String TRIPEXP_CTRLTYPE = "ctrltype";

	/**
	 * 费用项目属性
	 */
	protected final static String TRIPEXP_ATTRIBUTE = "attribute";

	/**
	 * 费用项目属性 - 补助
	 */
	protected static String EXPENSE_ITEM_SUBSIDY = "1";

	/**
	 * 费用项目属性 - 住宿
	 */
	protected final static String EXPENSE_ITEM_ACCOMMODATION = "5";

	/**
	 * 住宿补助费用项目属性
	 */
	protected final static String[] ACCD_ALLOWANCE_ATTRIBUTE = { EXPENSE_ITEM_ACCOMMODATION, EXPENSE_ITEM_SUBSIDY };

	/**
	 * 交通工具费用项目属性
	 */
	protected final static String[] VEHIC_ATTRIBUTE = { "2", "4", "7" };

	/**
	 * 住宿补助费用项目属性 集合
	 */
	protected final static List<String> ACCD_ALLOWANCE_ATTRIBUTE_LIST = Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE);

	/**
	 * 交通工具费用项目属性 集合
	 */
	protected final static List<String> VEHIC_ATTRIBUTE_LIST = Arrays.asList(VEHIC_ATTRIBUTE);

	/**
	 * Adds a before-F7 listener to the multi seat grade field, giving it the detail entry key and
	 * the expense item field key. The control is looked up by key and may be absent on some forms
	 * using this plugin, hence the null check.
	 */
	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		// 弹窗设置座位等级的过滤。
		BasedataEdit mulSeatGrade = getView().getControl("mulseatgrade");
		if (mulSeatGrade != null) {
			mulSeatGrade.addBeforeF7SelectListener(new BeforeMulSeatgradeF7SelectListener("entryentity", "expenseitem"));
		}
	}

	/**
	 * Overridden with an empty body and no super call, so copying a bill neither runs the base
	 * class handler nor recalculates standards at this point.
	 */
	@Override
	public void afterCopyData(EventObject e) {
	}

	/**
	 * Head switch fields are written before updateAllStd because every isOpen* check and the
	 * pre-calculation context read them from the data entity. Both arguments are false:
	 * high-season days are only lowered when they exceed the computed value, not overwritten, and
	 * subsidy rows do not get their amount replaced by the standard.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		setStdControlFieldOnBillHead();
		updateAllStd(false, false);
	}

	/**
	 * Same sequence as for a new bill: head flags first, then a standards pass that neither
	 * overwrites high-season days nor pushes standard amounts into the entered amounts.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		setStdControlFieldOnBillHead();
		updateAllStd(false, false);
	}

	@Override
	public void afterBindData(EventObject e) {
		// The full refresh below runs only when the data entity reports push changes. Without that
		// state only the temp-saved allowance pass and the currency check run.
		super.afterBindData(e);
		IDataModel model = getModel();
		//是否数据库重新拿取
		if (model.getDataEntity().getDataEntityState().isPushChanged()) {
			// The parent view is fetched without plugins just to read its page cache. A
			// "viewTripIndex" entry there sets isDeleteEntryEntity in the action cache, and
			// updateAccdAndAllowanceStd then stops overwriting amounts for expense items whose
			// ctrltype is "3".
			IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
			if (parentView != null && parentView.getPageCache().get("viewTripIndex") != null) {
				ActionLocalCache.get().put("isDeleteEntryEntity", true);
			}
			setStdControlFieldOnBillHead();
			// Pushes the head flag values just written into the model cache so the recalculation
			// below sees them.
			getModel().updateCache();
			// firstCalDayCount defaults to true and is stored as "false" once used. As a result,
			// the day counts of every row are rebuilt only on the first push-changed bind of this
			// page, and later binds keep user-edited counts.
			boolean firstCalDayCount = Boolean.TRUE;
			if (getPageCache().get("firstCalDayCount") != null) {
				firstCalDayCount = Boolean.parseBoolean(getPageCache().get("firstCalDayCount"));
			}
			if (parentView != null
					&& parentView.getPageCache().get("firstCalDayCount") != null) {
				firstCalDayCount = Boolean.parseBoolean(getPageCache().get("firstCalDayCount"));
			}
			if (firstCalDayCount) {
				refreshAllCalDayCount();
			}
			getPageCache().put("firstCalDayCount", "false");
			// High-season days are recomputed before updateAllStd, and updateAllStd is called with
			// (true, true). That pass overwrites highseasondaycount with min(high-season days,
			// caldaycount) and lets subsidy rows take the standard as their amount.
			refreshAllHighSeasonDay();
			updateAllStd(true, true);
		}
		//暂存单编辑时，重新计算补助金额
		String billstatus = (String) getModel().getValue("billstatus");
		BillShowParameter billShowParameter = (BillShowParameter) (this.getView().getFormShowParameter());
		// For status "A" opened in edit mode every detail row goes through
		// calculateAllowanceAndSet. The "isafterbinddata" marker is set only for this loop: while
		// it is present, rows whose expense item ctrltype is "3" are skipped and only ctrltype "1"
		// rows get their amount reset to the standard.
		if ("A".equalsIgnoreCase(billstatus)
				&& null != billShowParameter.getBillStatus() && billShowParameter.getBillStatus()
				.equals(BillOperationStatus.EDIT)) {
			DynamicObjectCollection tripEntryCollction = model.getDataEntity(true)
					.getDynamicObjectCollection("tripentry");
			this.getPageCache().put("isafterbinddata", "true");
			for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
				DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
				DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");

				for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
					calculateAllowanceAndSet(detailEntryIndex, tripEntryIndex);
				}
			}

			// The marker is removed right after the loop so that later property changes treat
			// ctrltype "3" rows normally again.
			this.getPageCache().remove("isafterbinddata");

		}

		// The mobile consumer second page ("er_tripreimconsumer_mb") does not run the currency
		// lock check.
		String formId = getView().getFormShowParameter().getFormId();
		if (!StringUtils.equals(formId, "er_tripreimconsumer_mb")) {
			//判断是否有结算方式为月结且费用币别与本币不同的明细
			checkIsTravelers();
		}
	}

	/**
	 * Runs only for status "A". It looks for any detail row whose settlement type is the
	 * month-settlement code and whose entry currency differs from the head currency. If such a row
	 * exists, iscurrency is forced to true, the field is locked, and the page cache records the
	 * lock. Otherwise the field is unlocked again, which is why afterDeleteRow calls this after a
	 * row removal.
	 */
	protected void checkIsTravelers() {
		if (!"A".equals(getModel().getValue("billstatus"))) {
			return;
		}
		DynamicObject currency = (DynamicObject) getModel().getValue("currency");
		DynamicObjectCollection tripEntryCollction = this.getModel().getEntryEntity("tripentry");
		// Each trip entry is mapped to whether any of its rows matches, and false results are
		// filtered out. The Optional is therefore present, and its value true, only when at least
		// one row in any trip matches.
		Optional<Boolean> ite = tripEntryCollction.stream()
				.map(it -> it.getDynamicObjectCollection("entryentity").stream()
						.anyMatch(dynamicObject -> SettlementTypeEnum.MONTH_SETTLEMENT.getCode()
								.equals(dynamicObject.get("settlementtype"))
								&& dynamicObject.get("entrycurrency") != null
								&& !dynamicObject.getDynamicObject("entrycurrency").getPkValue()
								.equals(currency.getPkValue()))
				).filter(b -> b.equals(Boolean.TRUE))
				.findFirst();
		if (ite.isPresent() && ite.get()) {
			getPageCache().put("AbstractTripStdCtrlPlugin-iscurrency-settlementtype", "true");
			// The write happens inside beginInit/endInit so that setting iscurrency raises no
			// change handling, and the view is refreshed explicitly afterwards.
			getModel().beginInit();
			getModel().setValue("iscurrency", true);
			getModel().endInit();
			getView().updateView("iscurrency");
			getView().setEnable(false, "iscurrency");
		} else {
			getView().setEnable(true, "iscurrency");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// On submit, the "submit" ThreadCache entry makes clearAllEntryStdShow skip its loop. The
		// thread-local key built from the bill number and isDeleteEntryEntity are set before
		// updateAllStd(false, false) recomputes every row from current standards. The two thread
		// markers are removed only after the view refresh so that they cannot leak into later
		// operations on the same thread.
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if (OP_SUBMIT.equals(operateKey)) {
			//提交的时候，把数据库中标准但取值放在缓存中
			ThreadCache.put(OP_SUBMIT, Boolean.TRUE);
			TripStandardUtils.threadLocal.set("AbstractTripStdCtrlPlugin-submit-" + getModel().getValue("billno"));
			ActionLocalCache.get().put("isDeleteEntryEntity", true);
			updateAllStd(false, false);
			this.getView().updateView("tripentry");
			TripStandardUtils.threadLocal.remove();
			ThreadCache.remove(OP_SUBMIT);
		}
		//标记是否存在超标依据
		switch (operateKey) {
			case OP_SAVE:
			case OP_SUBMIT:
				boolean isHaveOver = isHaveStdOverEntry();
				getModel().setValue("stdover", isHaveOver);
				break;
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e){
		// The currency lock is re-evaluated first because the removed row may have been the only
		// month-settled row in a foreign currency.
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		checkIsTravelers();
		//启用补助天数计算开关时，时删除行程重新计算天数
		if(!isOpenTripDateControl()){
			return;
		}
		String billTypeNumber = ((DynamicObject)getModel().getValue("stdbilltype")).getString("number");

		if ((StringUtils.equals("er_tripreimbursebill_BT_CLS",billTypeNumber) && StringUtils.equals("tripentry",entryName)) ||
				StringUtils.equals("er_tripreimbursebill_BT_S",billTypeNumber) && StringUtils.equals("entryentity",entryName)) {
			refreshAllCalDayCount();
		}
	}

	/**
	 * 提交前弹窗二次确认是否有超标明细
	 *
	 * @param operate
	 * @param stdOverConfirmTip
	 * @return
	 */
	protected boolean confirmValidateStdBeforeOp(FormOperate operate, String stdOverConfirmTip) {
		// Returns false to tell the caller to stop the operation while a confirm is shown. The
		// confirm appears only when getConfirmMessageForStd reports an over row under tip control
		// and the operation option does not yet carry CONFIRM_AFTERSTDVALIDATE. The callback id is
		// always "submit", so Yes re-invokes submit with that variable set, and the second pass
		// returns true.
		StdConfirm stdConfirm = getConfirmMessageForStd();
		boolean allow = true;
		boolean isNeedConfirm = stdConfirm.isNeedConfirm();
		if (isNeedConfirm) {
			RefObject<String> afterConfirm = new RefObject();
			if (!operate.getOption().tryGetVariableValue(CONFIRM_AFTERSTDVALIDATE, afterConfirm)) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_SUBMIT, this);
				String confirmTip = stdConfirm.getConfirmMessage();
				// The caller's suffix is appended unless the message builder cleared appendSuffix,
				// which happens when the last flagged row only needs its trip area filled in.
				if (stdConfirm.isAppendSuffix()) {
					confirmTip += stdOverConfirmTip;
				}
				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						confirmCallBacks);
				allow = false;
			}
		}
		return allow;
	}

	/**
	 * 确认是否存在超标依据
	 *
	 * @return
	 */
	protected boolean isHaveStdOverEntry() {
		// Scans every detail row of every trip and returns true at the first row whose isover is
		// "1". The inner break leaves the row loop, and the outer check returns immediately. An
		// empty bill, or one with no flagged row, gives false.
		boolean isHave = false;
		IDataModel model = getModel();
		DynamicObjectCollection tripEntryColl = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
		for (DynamicObject tripEntry : tripEntryColl) {
			DynamicObjectCollection detailEntryColl = tripEntry.getDynamicObjectCollection("entryentity");
			for (DynamicObject detailEntry : detailEntryColl) {
				String isOver = detailEntry.getString("isover");
				isHave = StringUtils.equals(isOver, "1");
				if (isHave) {
					break;
				}
			}
			if (isHave) {
				return isHave;
			}
		}
		return isHave;
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		// Dispatches on the callback id. "submit" and "save" re-invoke the same operation after
		// Yes. The two traveler-toggle ids either recalculate day counts or undo the toggle.
		super.confirmCallBack(messageBoxClosedEvent);
		if (StringUtils.equals(OP_SUBMIT, messageBoxClosedEvent.getCallBackId())) {
			// The operation is re-invoked with CONFIRM_AFTERSTDVALIDATE set, which is what lets
			// confirmValidateStdBeforeOp return true on the second run. Cancel does nothing, so
			// the operation stays stopped.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(CONFIRM_AFTERSTDVALIDATE, "true");
				this.getView().invokeOperation(OP_SUBMIT, operateOption);
			}
		}
		// 保存
		else if (StringUtils.equals(OP_SAVE, messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(CONFIRM_AFTERSTDVALIDATE, "true");
				this.getView().invokeOperation(OP_SAVE, operateOption);
			}
		} else if (StringUtils.equals("istravelerchange", messageBoxClosedEvent.getCallBackId())
				|| StringUtils.equals("istravelerchangeStd", messageBoxClosedEvent.getCallBackId())
				) {
			// After Yes, all day counts are rebuilt under the new traveler mode. Then only the
			// focused trip card's detail rows are redrawn. A focus row of -1 means no card is
			// focused, and nothing is redrawn.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				refreshAllCalDayCount();
				int focusRow = ((EntryGrid) getView().getControl("tripentry")).getEntryState().getFocusRow();
				if(focusRow!=-1)
				{
					getModel().setEntryCurrentRowIndex("tripentry",focusRow);
					DynamicObjectCollection detailEntry = ((DynamicObject) getModel().getDataEntity(true)
							.getDynamicObjectCollection("tripentry").get(focusRow)).getDynamicObjectCollection("entryentity");

					IntStream.range(0, detailEntry.size()).forEach(
							idx -> {
								getView().updateView("entryentity", idx, focusRow);
							});
				}


			} else {
				// After Cancel, the toggled field is flipped back. The "istravelersreverse" marker
				// is stored first so that the propertyChanged call raised by this revert removes
				// the marker and returns without showing the confirm again.
				getPageCache().put("istravelersreverse", JSONObject.toJSONString(Boolean.TRUE));
				if(StringUtils.equals("istravelerchange", messageBoxClosedEvent.getCallBackId())){
					getModel().setValue("istravelers", !((Boolean) getModel().getValue("istravelers")));
				}
				else{
					getModel().setValue("travelerssamestd", !((Boolean) getModel().getValue("travelerssamestd")));
				}
			}
		}
	}

	/**
	 * Carries the outcome of getConfirmMessageForStd: whether a confirm is needed, the row-by-row
	 * message, and whether the caller's suffix should be appended.
	 */
	private static class StdConfirm {

		private boolean isNeedConfirm;
		private String message;
		/**
		 * The default is always replaced by the constructor argument.
		 */
		private boolean appendSuffix = true;

		public StdConfirm(boolean isNeedConfirm, String message, boolean appendSuffix) {
			this.isNeedConfirm = isNeedConfirm;
			this.message = message;
			this.appendSuffix = appendSuffix;
		}

		public boolean isNeedConfirm() {
			return isNeedConfirm;
		}

		public String getConfirmMessage() {
			return message;
		}

		public boolean isAppendSuffix() {
			return appendSuffix;
		}

		public void setAppendSuffix(boolean appendSuffix) {
			this.appendSuffix = appendSuffix;
		}
	}

	/**
	 * 获取二次确认的详细信息
	 *
	 * @return
	 */
	private StdConfirm getConfirmMessageForStd() {
		// Builds a message only when at least one of the two control levels is TIP_CONTROL;
		// otherwise it returns an empty, not-needed result. i counts trip cards from 1. Each
		// card's rows are grouped by attribute so that only the groups under tip control are
		// inspected.
		boolean isNeedConfirm = false;
		StringBuilder message = new StringBuilder();
		Long companyId = getCompanyId();
		boolean appendSuffix = true;
		ControlMethodEnum accStdCtrlEnum = SystemParamterUtil.getTripStandardControlLevel(companyId);
		ControlMethodEnum vhcStdCtrlEnum = SystemParamterUtil.getVehicleStdControlLevel(companyId);
		if (ControlMethodEnum.TIP_CONTROL == accStdCtrlEnum || ControlMethodEnum.TIP_CONTROL == vhcStdCtrlEnum) {

			DynamicObjectCollection tripEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
			int i = 0;
			for (DynamicObject tripEntry : tripEntryColl) {
				i++;
				DynamicObjectCollection detailEntryColl = tripEntry.getDynamicObjectCollection("entryentity");
				Map<String, List<DynamicObject>> groupDetailMap = groupDetailEntryByAttribute(detailEntryColl);
				//住宿补助校验二次确认
				if (ControlMethodEnum.TIP_CONTROL == accStdCtrlEnum) {
					// Group keys are the toString of the attribute lists, i.e. "[5, 1]" for
					// accommodation/allowance and "[2, 4, 7]" for vehicle. They must match the
					// keys built in groupDetailEntryByAttribute.
					List<DynamicObject> accDtailEntryList = groupDetailMap
							.get(Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).toString());
					if (accDtailEntryList != null) {
						for (DynamicObject detailEntry : accDtailEntryList) {
							String isOver = detailEntry.getString("isover");
							boolean isOverBool = StringUtils.equals(isOver, "1");
							if (isOverBool) {
								isNeedConfirm = isNeedConfirm || isOverBool;
								// indexOf plus one gives the 1-based row number inside the card.
								// For example, the third row of the second card produces the tip
								// for (3, 2).
								int j = detailEntryColl.indexOf(detailEntry) + 1;
								message.append(makeUpTipNumbers(j, i));
								// A row missing its trip area gets the fill-in-area text, and the
								// suffix is disabled. Otherwise the amount label ending in a
								// full-width comma is appended, so the caller's suffix continues
								// the sentence.
								if (TripStandardCheckUtil.checkTripArea(detailEntry)) {
									message.append(String.format(ResManager.loadKDString("请填写“出差地域”。", "AbstractTripStdCtrlForGridStylePlugin_3", "fi-er-formplugin")));
									appendSuffix = false;
								} else {
									message.append(String.format(ResManager.loadKDString("报销金额，", "AbstractTripStdCtrlForGridStylePlugin_4", "fi-er-formplugin")));
								}
							}
						}
					}
				}
				//交通工具校验二次确认
				if (ControlMethodEnum.TIP_CONTROL == vhcStdCtrlEnum) {
					List<DynamicObject> vehicDtailEntryList = groupDetailMap
							.get(Arrays.asList(VEHIC_ATTRIBUTE).toString());
					if (vehicDtailEntryList != null) {
						for (DynamicObject detailEntry : vehicDtailEntryList) {
							String isOver = detailEntry.getString("isover");
							boolean isOverBool = StringUtils.equals(isOver, "1");
							if (isOverBool) {
								isNeedConfirm = isNeedConfirm || isOverBool;
								int j = detailEntryColl.indexOf(detailEntry) + 1;
								message.append(makeUpTipNumbers(j, i));
								message.append(ResManager.loadKDString("座位等级。", "EM-D-175740", "fi-er-formplugin"));
								// A vehicle row re-enables the suffix. Because accommodation rows
								// of a card are visited before its vehicle rows, the last flagged
								// row decides whether the suffix is appended.
								appendSuffix = true;
								message.append("\r\n");
							}
						}
					}
				}
			}
		}
		// A message ending in a full-width comma has that comma removed. Only the final character
		// is touched, so commas inside earlier row tips stay.
		int length = message.length();
		if (length > 0 && message.lastIndexOf("，") == length - 1) {
			message.deleteCharAt(length - 1);
		}
		StdConfirm confirm = new StdConfirm(isNeedConfirm, message.toString(), appendSuffix);
		return confirm;
	}

	/**
	 * 根据费用项目的属性，将费用明细分组保存起来
	 *
	 * @param detailEntryColl
	 * @return
	 */
	private Map<String, List<DynamicObject>> groupDetailEntryByAttribute(DynamicObjectCollection detailEntryColl) {
		// Rows without an expense item, or whose attribute is in neither list, are left out, so
		// callers must handle a missing key. Within each group, rows keep their original order.
		Map<String, List<DynamicObject>> resultMap = new HashMap<String, List<DynamicObject>>();
		List<String> accAttributeList = Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE);
		List<String> vehicAttributeList = Arrays.asList(VEHIC_ATTRIBUTE);
		for (DynamicObject detailEntry : detailEntryColl) {
			DynamicObject tripExp = detailEntry.getDynamicObject("expenseitem");
			if (tripExp != null) {
				String attribute = tripExp.getString(TRIPEXP_ATTRIBUTE);
				if (accAttributeList.contains(attribute)) {
					List<DynamicObject> accDtailEntryList = resultMap.get(accAttributeList.toString());
					if (accDtailEntryList == null) {
						accDtailEntryList = new ArrayList<DynamicObject>();
					}
					accDtailEntryList.add(detailEntry);
					resultMap.put(accAttributeList.toString(), accDtailEntryList);
				} else if (vehicAttributeList.contains(attribute)) {
					List<DynamicObject> vehicDtailEntryList = resultMap.get(vehicAttributeList.toString());
					if (vehicDtailEntryList == null) {
						vehicDtailEntryList = new ArrayList<DynamicObject>();
					}
					vehicDtailEntryList.add(detailEntry);
					resultMap.put(vehicAttributeList.toString(), vehicDtailEntryList);
				}
			}
		}
		return resultMap;
	}

	/**
	 * 设置差旅标准，作为过滤条件在页面上传递
	 */
	private void setStdControlFieldOnBillHead() {
		// The data-changed flag is captured first and restored at the end, so writing these
		// derived head fields does not mark the bill as modified. tripstandcon and
		// isnoctrltripvhcctrlv become true for any control level other than NO_CONTROL. Together
		// with isopentripstd and isopenhighseasontripstd, they are the fields the isOpen* methods
		// and buildStdPreCalContext read.
		IDataModel model = getModel();
		boolean dataChange = model.getDataChanged();
		Long companyId = getCompanyId();
		boolean isOpenTripStd = SystemParamterUtil.isEnableTripStandard(companyId);
		boolean isOpenHighSeasonTripStd = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
		ControlMethodEnum accStdCtrlEnum = SystemParamterUtil.getTripStandardControlLevel(companyId);
		ControlMethodEnum vhcStdCtrlEnum = SystemParamterUtil.getVehicleStdControlLevel(companyId);
		logger.info("住宿补助控制级别: " + accStdCtrlEnum + ", 交通工具控制级别: " + vhcStdCtrlEnum);
		if (ControlMethodEnum.NO_CONTROL == accStdCtrlEnum) {
			model.setValue("tripstandcon", Boolean.FALSE);
		} else {
			model.setValue("tripstandcon", Boolean.TRUE);
		}
		if (ControlMethodEnum.NO_CONTROL == vhcStdCtrlEnum) {
			model.setValue("isnoctrltripvhcctrlv", Boolean.FALSE);
		} else {
			model.setValue("isnoctrltripvhcctrlv", Boolean.TRUE);
		}
		model.setValue("isopentripstd", isOpenTripStd);
		model.setValue("isopenhighseasontripstd", Boolean.valueOf(isOpenHighSeasonTripStd));
		String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(companyId);
		logger.info(String.format(
				ResManager.loadKDString(
						"订单号：%1$s，启用差旅标准：%2$s，住宿补助控制级别：%3$s，交通工具控制级别：%4$s，启用旺季差旅标准：%5$s，多出差人：%6$s。",
						"AbstractTripStdCtrlPlugin_11", "fi-er-formplugin", new Object[0]),
				getModel().getValue("billno"), isOpenTripStd, accStdCtrlEnum.getValue(), vhcStdCtrlEnum.getValue(),
				isOpenHighSeasonTripStd, mulTraStdCtrType));
		model.setValue("trippartneraccstdtype", mulTraStdCtrType);
		model.setDataChanged(dataChange);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change-set entry is used. For detail fields rowIndex is the detail row
		// and parentIndex the trip card; for trip-level fields such as "enddate" rowIndex is the
		// trip card.
		String propName = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		int parentIndex = e.getChangeSet()[0].getParentRowIndex();
		IDataModel model = getModel();
		IFormView view = this.getView();
		Long companyId;
		switch (propName) {
			// A company change alters every company-dependent input, so the order is: head flags,
			// trip areas looked up per company, day counts, a full standards pass that overwrites
			// high-season days and amounts, and then a redraw of the trip entries.
			case "company":
				setStdControlFieldOnBillHead();
				refreshAllDetailEntryTripArea();
				refreshAllCalDayCount();
				updateAllStd(true, true);
				getView().updateView("tripentry");
				break;
			case "trip2to":
				companyId = getCompanyId();
				// The current area's primary key is passed along so that setDetailEntryTripArea
				// writes triparea only when the lookup returns a different area. Writing the same
				// area would rerun the high-season and standard recalculation.
				DynamicObjectCollection tripEntryCollction = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
				DynamicObject oldTripArea = tripEntryCollction.get(parentIndex).getDynamicObjectCollection("entryentity").get(rowIndex).getDynamicObject("triparea");
				Object oldPkValue = oldTripArea == null ? null : oldTripArea.getPkValue();
				setDetailEntryTripArea(rowIndex, parentIndex, newValue, companyId, oldPkValue);
				break;
			case "expenseitem":
				// Reselecting the same expense item, compared by primary key, changes nothing. A
				// change between null and an item always goes through.
				if (newValue != null && oldValue != null
						&& ErCommonUtils.getPk(oldValue).longValue() == ErCommonUtils.getPk(newValue).longValue()) {
					return;
				}
				// The seat grade refresh and day count update run inside beginInit/endInit, so
				// their writes raise no change handling. That is why the current row index is set
				// and both fields are redrawn explicitly. setEntryCurrentRowIndex must come first
				// so that the row index in updateView points into the right trip card.
				model.beginInit();
				TripVehicleStandardUtils.refreshSeatGradeByTripExpItemChange(model, oldValue, newValue, parentIndex, rowIndex);
				updateCalDayCount(parentIndex, rowIndex);
				// 刷新座位等级
				model.setEntryCurrentRowIndex("tripentry", parentIndex);
				view.updateView("mulseatgrade", rowIndex);

				//更新补助天数
				view.updateView("caldaycount", rowIndex);
				model.endInit();
				//更新后续同费用项目分录补助天数
				upDateLastIndexCalDayCount(rowIndex, parentIndex, (DynamicObject) newValue);
				upDateLastIndexCalDayCount(rowIndex, parentIndex, (DynamicObject) oldValue);
				//处理旺季天数
				calcuHighSeasonDay(rowIndex, parentIndex - 0, true, getTripDelayDay(parentIndex, rowIndex, getCompanyId()));
				entryPropertyUpdateStd(parentIndex, rowIndex);
				break;
			case "entrycurrency":
				//币别改变事件
				entryPropertyUpdateStd(parentIndex, rowIndex);
				break;
			case "triparea":
				//更新差旅标准
				calcuHighSeasonDay(rowIndex, parentIndex - 0, true, getTripDelayDay(parentIndex, rowIndex, getCompanyId()));
				entryPropertyUpdateStd(parentIndex, rowIndex);
				break;
			case "trip2travelers":
				//出差人改变事件
				entryPropertyUpdateStd(parentIndex, rowIndex);
				break;
			case "caldaycount":
				// calDayCount is calendar days plus, for subsidy rows, the delay day. If the delay
				// is 1 and calendar days are 3, the limit is 4, and entering 5 is reverted to the
				// old value unless the company allows changing the count. The revert raises this
				// handler again with the old value.
				BigDecimal calDayCount = calDayCount(parentIndex, rowIndex);
				if(((BigDecimal) newValue).compareTo(calDayCount) > 0){
					boolean caldaycountchange = SystemParamterUtil.isCalDayCountChange(this.getCompanyId());
					if(!caldaycountchange){
						model.setValue("caldaycount", oldValue, rowIndex, parentIndex);
						return;
					}
				}
				model.beginInit();
				// High-season days are clamped to the new day count inside init, so the clamp
				// itself raises no highseasondaycount handling.
				if (TripHighSeasonStandardUtil.checkAndSetHighSeasonDay(this.getModel(), rowIndex, parentIndex)) {
					this.getView().updateView("highseasondaycount", rowIndex, parentIndex);
				}
				model.endInit();
				// calculateAllowanceAndSet returns true only when it wrote orientryamount. That
				// write raises the "orientryamount" branch, which runs the over check, so the
				// check here runs only when nothing was written. It is also skipped when the
				// entered count was rejected as over the maximum.
				boolean check = calculateAllowanceAndSet(rowIndex, parentIndex);
				// 当补助天数超过预置天数后不进行超标校验
				if (!validateIsOverMaxCalDayCount(newValue, parentIndex, rowIndex) && !check) {
					checkEntryStdIsOver(parentIndex, rowIndex);
					CalculateTripSumUtil.setTripOver(model.getDataEntity(true), this.getView(), parentIndex);
				}

				break;
			case "highseasondaycount":
				model.beginInit();
				// The old value is passed so the utility can judge or restore the edit. Its true
				// result means it changed the field inside init, so a redraw is needed.
				boolean flag = TripHighSeasonStandardUtil.checkAndSetHighSeasonDays(this.getView(), this.getModel(),
						rowIndex, parentIndex, (BigDecimal) oldValue);
				if (flag) {
					this.getView().updateView("highseasondaycount", rowIndex);
				}
				model.endInit();
				// When high season is off, or the allowance amount did not change, the over check
				// runs here. Otherwise the orientryamount write already triggers it.
				if (!isOpenHighSeasonStd() || !calculateAllowanceAndSet(rowIndex, parentIndex)) {
					checkEntryStdIsOver(parentIndex, rowIndex);
				}
				break;
			case "mulseatgrade":
			case "orientryamount":
			case "daycount":
				checkEntryStdIsOver(parentIndex, rowIndex);
				break;
			case "isover":
				// Clearing the over flag also clears its explanation, so a stale over reason is
				// not saved with a row that is no longer over.
				if ("0".equals(newValue)) {
					model.setValue("overdesc", "", rowIndex, parentIndex);
				}
				break;
			case "enddate":
				// "enddate" is on the trip card, and with trip date control the next card's
				// subsidy delay depends on whether this end date equals that card's start date
				// (see getTripDelayDay). So every detail row of the following card gets its day
				// count and high-season days recomputed.
				if(!isOpenTripDateControl()){
					return;
				}
				DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
				if(rowIndex +1 < tripEntry.size() && null != tripEntry.get(rowIndex + 1) && null != tripEntry.get(rowIndex + 1).getDynamicObjectCollection("entryentity")){
					IntStream.range(0,tripEntry.get(rowIndex + 1).getDynamicObjectCollection("entryentity").size()).forEach(
					idx -> {
						updateCalDayCount(rowIndex + 1,idx);
						calcuHighSeasonDay(idx, rowIndex + 1, true, getTripDelayDay(rowIndex + 1, idx, getCompanyId()));
				}
					);
				}
				break;
			case "trip2enddate":
				Object billkind = model.getValue("billkind");
				//启用补助天数计算开关时，时修改到达日期，修改该明细行属性为补助的末尾的一行 补助天数
				if (newValue != null && isOpenTripDateControl() && billkind.toString().equals("0")){

					DynamicObject expenseItem = (DynamicObject)getModel().getValue("expenseitem",rowIndex,parentIndex);
					if(expenseItem != null && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(),expenseItem.getString("attribute"))){
						//修改同一行程费用类型为补助的最后一行补助天数 串联 因为后面会更新新的所以只要处理末行。
						DynamicObjectCollection detail = ((DynamicObject) getModel().getDataEntity(true)
								.getDynamicObjectCollection("tripentry").get(0)).getDynamicObjectCollection("entryentity");
						Optional<DynamicObject> lastRow = IntStream.range(rowIndex + 1, detail.size()).mapToObj(idx -> (DynamicObject) detail.get(idx)).
								filter(row -> row.getDynamicObject("expenseitem") != null && row.getDynamicObject("expenseitem").getLong("id") == expenseItem.getLong("id") &&
										row.getDate("trip2startdate") != null && row.getDate("trip2enddate") != null).
								sorted(Comparator.comparing(row -> row.getInt("seq"))).
								findFirst();
						if(lastRow.isPresent()){
							updateCalDayCount(0,lastRow.get().getInt("seq") - 1);
							calcuHighSeasonDay(lastRow.get().getInt("seq")-1, parentIndex , true, getTripDelayDay(parentIndex, rowIndex, getCompanyId()));
						}
					}

				}
				// The changed row's own day count and high-season days are always recomputed,
				// whatever the branch above did.
				updateCalDayCount(parentIndex, rowIndex);
				//处理旺季天数
				calcuHighSeasonDay(rowIndex, parentIndex - 0, true, getTripDelayDay(parentIndex, rowIndex, getCompanyId()));
				break;
			case "trip2startdate":
				updateCalDayCount(parentIndex, rowIndex);
				//处理旺季天数
				calcuHighSeasonDay(rowIndex, parentIndex - 0, true, getTripDelayDay(parentIndex, rowIndex, getCompanyId()));
				break;
			case "travelerssamestd":
			case "istravelers":
				// A pending marker means this change is the revert made in confirmCallBack after
				// Cancel. It is consumed and nothing else happens.
				if(getPageCache().get("istravelersreverse") != null){
					getPageCache().remove("istravelersreverse");
					return;
				}
				tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
				// The confirm appears only when some card has detail rows, trip date control is on
				// and the trip standard is enabled. Day counts are not changed here; they are
				// rebuilt in confirmCallBack on Yes.
				boolean isEmpty = tripEntry.stream().allMatch(card -> card.getDynamicObjectCollection("entryentity").size() == 0);
				if(!isEmpty && SystemParamterUtil.isOpenTripDateControl(getCompanyId()) &&
						(boolean)getModel().getValue("isopentripstd")){
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("istravelerchange", this);
					ConfirmCallBackListener confirmCallBacksStd = new ConfirmCallBackListener("istravelerchangeStd", this);
					if(propName.equals("istravelers")){
						if((boolean)newValue){
							this.getView().showConfirm(ResManager.loadKDString("已开启“行程期间控制”系统参数，切换至多出差人，补助天数会重新计算。是否确认切换？",
									"AbstractTripStdCtrlPlugin_1", "fi-er-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
						}else {
							this.getView().showConfirm(ResManager.loadKDString("已开启“行程期间控制”系统参数，切换至单出差人，补助天数会重新计算。是否确认切换？",
									"AbstractTripStdCtrlPlugin_2", "fi-er-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
						}
					} else{
						// Toggling travelerssamestd affects date control only while multiple
						// travelers are on, so with a single traveler no confirm is shown.
						if((boolean)getModel().getValue("istravelers")){
							if((boolean)newValue){
								this.getView().showConfirm(ResManager.loadKDString("已开启“行程期间控制”系统参数，在开启“多出差人”的情况下，如果关闭“多出差人同行程”，补助天数将重新计算，请确认是否关闭？",
										"AbstractTripStdCtrlPlugin_5", "fi-er-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacksStd);
							}else {
								this.getView().showConfirm(ResManager.loadKDString("已开启“行程期间控制”系统参数，开启多出差人下，关闭多出差人同行程，补助天数会重新计算。是否切换？",
										"AbstractTripStdCtrlPlugin_6", "fi-er-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacksStd);
							}
						}
					}
				}
				break;
			case "exchangerate":
				setStdexchangerateWhenExchangerateChanged(newValue, rowIndex, parentIndex);
				break;
		}
	}

	//行程报销单明细行币别和标准币别相同(即没有使用币别行程) 设置标准汇率跟随分录汇率
	private boolean setStdexchangerateWhenExchangerateChanged(Object newValue, int rowIndex, int parentIndex) {
		// When the detail currency and the standard currency are the same, the standard exchange
		// rate and quote type simply follow the row's own values. The true return tells
		// setDetailQuoteType to skip the system-parameter lookup. Both values are compared by
		// primary key through Objects.equals.
		Object entryCurrency = ErCommonUtils.getPk(getModel().getValue("entrycurrency", rowIndex, parentIndex));
		Object stdEntryCurrency = ErCommonUtils.getPk(getModel().getValue("stdentrycurrency", rowIndex, parentIndex));
		if (Objects.equals(entryCurrency, stdEntryCurrency)) {
			getModel().setValue("stdexchangerate", newValue, rowIndex, parentIndex);
			//刷新标准汇率报价方式与单据头汇率报价方式
			Object val = getModel().getValue("detailquotetype", rowIndex, parentIndex);
			if(val != null){
				getModel().setValue("stdexpquotetype",val, rowIndex, parentIndex);
			}
			return true;
		}
		return false;
	}

	/**
	 * 计算高季天数
	 *
	 * @param rowIndex
	 * @param parentIndex
	 * @param fireCalcuHighDays
	 * @param delay
	 */
	protected void calcuHighSeasonDay(int rowIndex, int parentIndex, boolean fireCalcuHighDays, BigDecimal delay) {
		// The row-level calculation runs only when area, both trip dates and expense item are all
		// present. In that case highseason is "1" if the computed days are positive, or if the
		// shared thread-local flag is true after the computation.
		DynamicObject area = (DynamicObject) getModel().getValue("triparea", rowIndex, parentIndex);
		Date begin = (Date) getModel().getValue("trip2startdate", rowIndex, parentIndex);
		Date end = (Date) getModel().getValue("trip2enddate", rowIndex, parentIndex);
		DynamicObject expenseitem = (DynamicObject) getModel().getValue("expenseitem", rowIndex, parentIndex);
		if (area != null && begin != null && end != null && expenseitem != null) {
			boolean isHighSeaon = false;
			// The flag is reset to false before the computation and removed afterwards, so only a
			// value set during this call can mark the row as high season.
			TripReimburseBill.objectThreadLocal.set(false);
			BigDecimal days = getHighSeasonDaysByPage(parentIndex, rowIndex, begin, end, area, expenseitem);
			if ((days != null && days.compareTo(BigDecimal.ZERO) > 0)
					|| (TripReimburseBill.objectThreadLocal.get() != null
					&& (boolean) TripReimburseBill.objectThreadLocal.get())) {
				isHighSeaon = true;
			}
			TripReimburseBill.objectThreadLocal.remove();
			getModel().setValue("highseason", isHighSeaon ? "1" : "0", rowIndex, parentIndex);
			// originhighseasondays keeps the uncapped result, while highseasondaycount is capped
			// by the day count below.
			getModel().setValue("originhighseasondays", days, rowIndex, parentIndex);
			BigDecimal caldaycount = (BigDecimal) getModel().getValue("caldaycount", rowIndex, parentIndex);
			BigDecimal highseasondaycount = (BigDecimal) getModel().getValue("highseasondaycount", rowIndex, parentIndex);
			// With fireCalcuHighDays the field is overwritten with min(days, caldaycount): days 5
			// with caldaycount 3 gives 3, days 2 gives 2, and null days gives caldaycount. Without
			// it the field is only lowered when it exceeds days, to min(days, caldaycount):
			// current 4, days 2, caldaycount 3 gives 2.
			if (fireCalcuHighDays && caldaycount != null && days != null && days.compareTo(caldaycount) <= 0) {
				getModel().setValue("highseasondaycount", days, rowIndex, parentIndex);
			} else if (fireCalcuHighDays && caldaycount != null) {
				getModel().setValue("highseasondaycount", caldaycount, rowIndex, parentIndex);
			} else if (!fireCalcuHighDays && days != null && caldaycount != null && highseasondaycount != null && highseasondaycount.compareTo(days) > 0) {
				getModel().setValue("highseasondaycount", days.compareTo(caldaycount) < 0 ? days : caldaycount, rowIndex, parentIndex);
			}
		}
		String billKind = getModel().getDataEntity().getString("billkind");
		// In card bills, when the trip card has start date, end date and tripentryarea and the row
		// has an expense item, originhighseasondays is recomputed over the card's start and end
		// dates instead of the row's.
		if("0".equals(billKind)){
			Date tripBegin = (Date) getModel().getValue("startdate", parentIndex);
			Date tripEnd = (Date) getModel().getValue("enddate", parentIndex);
			DynamicObject tripArea = (DynamicObject) getModel().getValue("tripentryarea", parentIndex);
			if (tripBegin != null && tripEnd != null && tripArea != null && expenseitem != null) {
				getModel().setValue("originhighseasondays", getHighSeasonDaysByPage(parentIndex,rowIndex,tripBegin,tripEnd,tripArea,expenseitem), rowIndex, parentIndex);
			}
		}
	}

	/**
	 * Deprecated overload with an empty body; calling it has no effect. The four-argument version
	 * does the work.
	 */
	@Deprecated
	protected void calcuHighSeasonDay(int rowIndex, int parentIndex, boolean init) {
	}

	private void updateCalDayCount(int parentEntryIndex, int curEntryIndex) {
		// Counts days between the row's trip dates with CommonServiceHelper.calcDays and hands
		// them to the overload that adds the subsidy delay and writes caldaycount.
		DynamicObjectCollection tripEntryCollction = this.getModel().getEntryEntity("tripentry");
		DynamicObject detailEntry = tripEntryCollction.get(parentEntryIndex).getDynamicObjectCollection("entryentity")
				.get(curEntryIndex);
		Long dayCount = CommonServiceHelper.calcDays(detailEntry.getDate("trip2startdate"),
				detailEntry.getDate("trip2enddate"));
		updateCalDayCount(dayCount.intValue(), parentEntryIndex, curEntryIndex);
	}

	private BigDecimal calDayCount(int parentEntryIndex, int curEntryIndex){
		// Computes the same value updateCalDayCount would write, calendar days plus the delay for
		// subsidy rows when the trip standard is on, without writing it. propertyChanged uses it
		// as the upper bound for manual edits.
		DynamicObject detailEntry = this.getModel().getEntryEntity("tripentry").get(parentEntryIndex).getDynamicObjectCollection("entryentity")
				.get(curEntryIndex);
		Long dayCount = CommonServiceHelper.calcDays(detailEntry.getDate("trip2startdate"),
				detailEntry.getDate("trip2enddate"));
		BigDecimal calDayCount = new BigDecimal(dayCount);
		if(isOpenTripStd()){
			/*** 获取费用项目属性***/
			DynamicObject tripExp = (DynamicObject)detailEntry.getDynamicObject("expenseitem");
			if(tripExp != null){
				String attributeType = tripExp.getString(TRIPEXP_ATTRIBUTE);
				if (StringUtils.equals(EXPENSE_ITEM_SUBSIDY, attributeType)) {
					Long companyId = getCompanyId();
					calDayCount=calDayCount.add(getTripDelayDay(parentEntryIndex, curEntryIndex, companyId));
				}
			}
		}
		return calDayCount;

	}

	private void updateCalDayCount(int dayCount, int parentEntryIndex, int curEntryIndex) {
		// In grid bills ("1"), rows whose orderformid is "er_hotelbill" are skipped, as the
		// existing note says, and keep their day count.
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		boolean isGridView = "1".equals(dataEntity.getString("billkind"));
		DynamicObjectCollection tripEntryCollction = dataEntity.getDynamicObjectCollection("tripentry");
		DynamicObject detailEntry = tripEntryCollction.get(parentEntryIndex).getDynamicObjectCollection("entryentity")
				.get(curEntryIndex);
		// 网格视图下去除酒店补助
		if (isGridView && "er_hotelbill".equals(detailEntry.getString("orderformid"))) {
			return;
		}

		boolean isOpenAccdAndAllowanceStd = isOpenTripStd();
		BigDecimal caldaycount = new BigDecimal(dayCount);
		// Only subsidy rows with the trip standard enabled get the delay. For example, 3 days with
		// a delay of 1 gives 4, while any other row gets the bare 3.
		if (isOpenAccdAndAllowanceStd) {
			/*** 获取费用项目属性***/
			DynamicObject tripExp = detailEntry.getDynamicObject("expenseitem");
			if (tripExp != null) {
				String attributeType = tripExp.getString(TRIPEXP_ATTRIBUTE);
				if (StringUtils.equals(EXPENSE_ITEM_SUBSIDY, attributeType)) {
					Long companyId = getCompanyId();
					caldaycount = new BigDecimal(dayCount)
							.add(getTripDelayDay(parentEntryIndex, curEntryIndex, companyId));
				}
			}
		}
		BigDecimal oldCalDayCount = detailEntry.getBigDecimal("caldaycount");
		// The write happens only when the value differs, so an unchanged count raises no
		// caldaycount handling and no chain of over checks.
		if (oldCalDayCount.compareTo(caldaycount) != 0) {// 新补助天数与缓存里的补助天数不相等时设置
			this.getModel().setValue("caldaycount", caldaycount, curEntryIndex, parentEntryIndex);
		}
	}

	private boolean validateIsOverMaxCalDayCount(Object newValue, int tripEntryRowIndex, int tripDetailRowIndex){
		// Applies only when day calculation is ADD_ONE_CONTROL or trip date control is on, and the
		// company does not allow changing counts; it only checks subsidy rows. The cap is calendar
		// days + 1: with calcDays 3, the cap is 4, and entering 5 shows a tip and resets the row
		// through updateCalDayCount(3, ...). The true return makes the caller skip the over check.
		boolean isOverMax=false;
		Long companyId = getCompanyId();
		SubsidiesDayParamEnum subsidiesDaysCalculationType = SystemParamterUtil.getSubsidiesDaysCalculationType(companyId);
		boolean caldaycountchange = SystemParamterUtil.isCalDayCountChange(companyId);
		if ((subsidiesDaysCalculationType == SubsidiesDayParamEnum.ADD_ONE_CONTROL || SystemParamterUtil.isOpenTripDateControl(companyId)) && !caldaycountchange) {
			DynamicObjectCollection tripEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
			// Both bounds checks guard against indexes that no longer exist, for example after a
			// row was removed, and return false in that case.
			if (tripEntryColl.size() > tripEntryRowIndex) {
				DynamicObjectCollection detailEntryColl = tripEntryColl.get(tripEntryRowIndex)
						.getDynamicObjectCollection("entryentity");
				if (detailEntryColl.size() > tripDetailRowIndex) {
					DynamicObject detailEntry = detailEntryColl.get(tripDetailRowIndex);
					DynamicObject tripExpItem = (DynamicObject) detailEntry.getDynamicObject("expenseitem");
					if (tripExpItem!= null
							&& tripExpItem.getString(TRIPEXP_ATTRIBUTE).equals(EXPENSE_ITEM_SUBSIDY)) {
						Date begin=detailEntry.getDate("trip2startdate");
						Date end=detailEntry.getDate("trip2enddate");
						Long dayCount = CommonServiceHelper.calcDays(detailEntry.getDate("trip2startdate"),
								detailEntry.getDate("trip2enddate"));
						int maxDayCount=dayCount.intValue() + 1;
						if (((BigDecimal) newValue).compareTo(BigDecimal.valueOf(maxDayCount)) > 0) {
							isOverMax=true;
							this.getView().showTipNotification(ResManager.loadKDString(
									"属性为补助的差旅明细标准天数不允许改大。",
									"AbstractTripStdCtrlPlugin_0",
									"fi-er-formplugin"));
							updateCalDayCount(dayCount.intValue(), tripEntryRowIndex, tripDetailRowIndex);
						}
					}
				}
			}
		}
		return isOverMax;
	}

	/**
	 * 获取目的地选取时间，来设置相关的出差地域
	 *
	 */
	private void setDetailEntryTripArea(int rowIndex, int parentIndex, Object to, Long orgId, Object oldValuePk) {
		// A cleared destination clears the area. Otherwise the area is looked up by city id and by
		// the org held in the head field named by getTripAreaOrgType. triparea is written only
		// when it differs from oldValuePk, and it is cleared when no area is found for the city.
		if (to == null) {
			this.getModel().setValue("triparea", null, rowIndex, parentIndex);
			return;
		}
		Long toCityId = (Long) ((DynamicObject) to).getPkValue();
		String orgType = ErCommonUtils.getTripAreaOrgType();
		DynamicObject org = (DynamicObject) this.getModel().getValue(orgType);
		IErTripStdService stdService = new ErTripStdServiceProxy(new ErTripStdServiceImp(), this.getModel().getDataEntity()).getInstance();
		DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(toCityId, ErCommonUtils.getPk(org));
		if (tripArea != null) {
			if(oldValuePk == null || (oldValuePk!= null && !tripArea.getPkValue().equals(oldValuePk))){
				this.getModel().setValue("triparea", tripArea.getPkValue(), rowIndex, parentIndex);
			}
		} else {
			this.getModel().setValue("triparea", null, rowIndex, parentIndex);
		}
	}

	private void refreshAllDetailEntryTripArea() {
		// A company id of 0 means no company is set (see getCompanyId), and then no area lookup is
		// attempted.
		Long companyId = getCompanyId();
		if (companyId.compareTo(0L) == 0) {
			return;
		}
		DynamicObjectCollection tripEntryCollction = getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry");

		logger.info("开始循环");
		for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
			DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
			DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
			for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
				DynamicObject detailEntry = detailEntryCollction.get(detailEntryIndex);
				DynamicObject oldTripArea = detailEntry.getDynamicObject("triparea");
				Object oldPkValue = oldTripArea == null ? null : oldTripArea.getPkValue();
				setDetailEntryTripArea(detailEntryIndex, tripEntryIndex, detailEntry.get("trip2to"), companyId,
						oldPkValue);
			}
		}
		logger.info("结束循环");
	}

	protected void entryPropertyUpdateStd(int parentEntryIndex, int curEntryIndex) {
		// isControlEntryStd clears the row's standard fields when its attribute is not under an
		// enabled standard. Otherwise the full update runs with flag true, so subsidy amounts may
		// be replaced, and with no pre-calculation context, so every setting is read live.
		DynamicObjectCollection tripEntryCollction = getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry");
		DynamicObject detailEntry = tripEntryCollction.get(parentEntryIndex).getDynamicObjectCollection("entryentity")
				.get(curEntryIndex);
		if (isControlEntryStd(detailEntry, parentEntryIndex, curEntryIndex)) {
			entryPropertyUpdateStd(detailEntry, parentEntryIndex, curEntryIndex, true, null);
		}
	}

	/**
	 * 更新差旅明细对应住宿、交通工具的标准
	 */
	protected void entryPropertyUpdateStd(DynamicObject entry, int parentEntryIndex, int curEntryIndex, boolean flag, StdPreCalContext stdPreCalContext) {
		// The company id and each control setting come from the pre-calculation context when it
		// supplies them, and otherwise from system parameters. The early returns leave the row
		// untouched when it has no expense item or no travelers.
		Long companyId = stdPreCalContext != null && stdPreCalContext.getCompanyId() != null ? stdPreCalContext.getCompanyId() : getCompanyId();
		if (entry == null) {
			return;
		}
		DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
		if (tripExpenseItem == null) {
			return;
		}
		Set<Long> userSet = getTravelersOfEntry(entry, parentEntryIndex, curEntryIndex);
		if (userSet.isEmpty()) {
			return;
		}
		String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);
		// For statuses other than "A" and "D", standards are not re-looked up; only the display
		// text is rebuilt from the stored values, and no over check runs.
		if (isOnlySetTripStdShowInfoOfEntry(stdPreCalContext)) {
			setTripStdShowInfo(entry, attribute, parentEntryIndex, curEntryIndex);
			return;
		}
		List<Long> userList = userSet.stream().collect(Collectors.toList());
		if (ACCD_ALLOWANCE_ATTRIBUTE_LIST.contains(attribute)) {
			ControlMethodEnum tripStandCtrTypeEnum = ((stdPreCalContext != null && stdPreCalContext.getTripStandardControlLevel() != null) ? stdPreCalContext.getTripStandardControlLevel() : SystemParamterUtil.getTripStandardControlLevel(companyId.longValue()));
			String mulTraStdCtrType = ((stdPreCalContext != null && stdPreCalContext.getMultiTravelerStdControlType() != null) ? stdPreCalContext.getMultiTravelerStdControlType() : SystemParamterUtil.getMultiTravelerStdControlType(companyId.longValue()));
			updateAccdAndAllowanceStd(userList, tripStandCtrTypeEnum, mulTraStdCtrType, entry, tripExpenseItem, parentEntryIndex, curEntryIndex, getExtMap(entry, parentEntryIndex, curEntryIndex), flag, stdPreCalContext);
		} else if (VEHIC_ATTRIBUTE_LIST.contains(attribute)) {
			ControlMethodEnum tripStandCtrTypeEnum = ((stdPreCalContext != null && stdPreCalContext.getVehicleStdControlLevel() != null) ? stdPreCalContext.getVehicleStdControlLevel() : SystemParamterUtil.getVehicleStdControlLevel(companyId.longValue()));
			// The vehicle path always gets a non-null ext map, since updateTripVehicStd passes it
			// on to setStdDetail.
			Map<String, Object> map = getExtMap(entry, parentEntryIndex, curEntryIndex);
			map = map == null ? new HashMap<>(4) : map;
			updateTripVehicStd(userList, companyId, tripStandCtrTypeEnum, attribute, entry, parentEntryIndex, curEntryIndex, map, stdPreCalContext);
		}
		// The over check runs after the standards are written, because it compares against the
		// fields just set.
		checkEntryStdIsOver(entry, attribute, parentEntryIndex, curEntryIndex, stdPreCalContext);
	}

	protected Map<String, Object> getExtMap(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
		// Starts from TripStandardUtils.buildExtMap and adds the head company as "applyCompany"
		// only when this form's model defines a "company" property.
		Map map = buildExtMap(entry, parentEntryIndex, curEntryIndex);
		IDataEntityProperty dataEntityProperty = (IDataEntityProperty) getModel().getProperty("company");
		if (dataEntityProperty != null) {
			//申请人公司
			Object company = getModel().getValue("company");
			map.put("applyCompany", company);
		}
		return map;
	}


	protected boolean isOnlySetTripStdShowInfoOfEntry(int parentEntryIndex, int curEntryIndex) {
		// True, meaning only refresh display text, for every status except "A" and "D". The index
		// parameters are not used.
		IDataModel model = getModel();
		String billstatus = (String) model.getValue("billstatus");
		return !(ErBillStatusEnum.A.name().equals(billstatus) || ErBillStatusEnum.D.name().equals(billstatus));
	}

	protected boolean isOnlySetTripStdShowInfoOfEntry(StdPreCalContext stdPreCalContext) {
		// A non-null flag in the pre-calculation context wins over the live status, so one
		// updateAllStd pass uses a single status for all rows.
		if(stdPreCalContext != null && stdPreCalContext.getOnlySetTripStdShowInfo() != null){
			return stdPreCalContext.getOnlySetTripStdShowInfo();
		}
		IDataModel model = getModel();
		String billstatus = (String) model.getValue("billstatus");
		return !(ErBillStatusEnum.A.name().equals(billstatus) || ErBillStatusEnum.D.name().equals(billstatus));
	}


	protected Set<Long> getTravelersOfEntry(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
		// Collects traveler ids from the row's "trip2travelers" entries, skipping empty ones. The
		// set drops duplicates, so a traveler listed twice counts once in the "max"
		// multiplication.
		return (Set<Long>) entry.getDynamicObjectCollection("trip2travelers").stream()
				.filter(traveler -> traveler.get("fbasedataid") != null).map(traveler -> traveler.getLong("fbasedataid_id")).collect(
						Collectors.toSet());
	}

	/**
	 * 校验明细行超标，返回行超标的计算结果
	 */
	protected boolean checkEntryStdIsOver(int parentEntryIndex, int curEntryIndex) {
		// Returns false without touching isover when the row has no expense item or both standard
		// switches are off. A StdPreCalContext stored in ThreadCache under "stdPreCalContext" is
		// reused if present.
		DynamicObjectCollection tripEntryCollction = getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry");
		DynamicObject detailEntry = tripEntryCollction.get(parentEntryIndex).getDynamicObjectCollection("entryentity")
				.get(curEntryIndex);

		DynamicObject tripExpenseItem = detailEntry.getDynamicObject("expenseitem");
		if (tripExpenseItem != null && (isOpenAccdAndAllowanceStd() || isOpenVehicStd())) {
			String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);
			Object obj = ThreadCache.get("stdPreCalContext");
			StdPreCalContext stdPreCalContext =null;
			if(obj!= null) {
				stdPreCalContext = (StdPreCalContext) obj;
			}
			return checkEntryStdIsOver(detailEntry, attribute, parentEntryIndex, curEntryIndex, stdPreCalContext);
		}
		return false;
	}


	/**
	 * 校验明细行超标，返回行超标的计算结果
	 */
	protected boolean checkEntryStdIsOver(DynamicObject entry, String attribute, int parentEntryIndex, int curEntryIndex, StdPreCalContext stdPreCalContext) {
		// Dispatches on the attribute. Accommodation/allowance rows compare amounts, vehicle rows
		// compare seat grades, and a row matching neither, or whose switch is off, counts as not
		// over. The switches come from the context when it provides them.
		boolean isOverStd = false;
		if (logger.isDebugEnabled()) {
			StringBuilder stdBuilder = new StringBuilder(0);
			stdBuilder.append("ACCD_ALLOWANCE_ATTRIBUTE")
					.append(":").append(ACCD_ALLOWANCE_ATTRIBUTE_LIST.toString()).append(";");
			stdBuilder.append("VEHIC_ATTRIBUTE").append(":").append(VEHIC_ATTRIBUTE_LIST.toString()).append(";");
			stdBuilder.append("attribute").append(":").append(attribute).append(";");
			stdBuilder.append("isOpenAccdAndAllowanceStd").append(":").append(isOpenAccdAndAllowanceStd()).append(";");
			stdBuilder.append("isOpenVehicStd").append(":").append(isOpenVehicStd()).append(";");
			logger.debug(stdBuilder.toString());
		}
		boolean openAccd = stdPreCalContext!=null && stdPreCalContext.getOpenAccdAndAllowanceStd()!=null ? stdPreCalContext.getOpenAccdAndAllowanceStd() : isOpenAccdAndAllowanceStd();
		boolean openVehic = stdPreCalContext!=null && stdPreCalContext.getOpenVehicStd()!=null ? stdPreCalContext.getOpenVehicStd() : isOpenVehicStd();
		if (ACCD_ALLOWANCE_ATTRIBUTE_LIST.contains(attribute) && openAccd) {
			isOverStd = checkAccdAllowanceEntryStdIsOver(entry, parentEntryIndex, curEntryIndex, stdPreCalContext);
			logger.debug("ACCD_ALLOWANCE_ATTRIBUTE");
		} else if (VEHIC_ATTRIBUTE_LIST.contains(attribute) && openVehic) {
			isOverStd = checkVehicEntryStdIsOver(entry, parentEntryIndex, curEntryIndex );
			logger.debug("VEHIC_ATTRIBUTE");
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format(
					ResManager.loadKDString("订单号：%1$s，属性：%2$s，索引-P>%3$s-%4$s，是否超标：%5$s。", "AbstractTripStdCtrlPlugin_12", "fi-er-formplugin",
							new Object[0]), getModel().getValue("billno"), attribute, parentEntryIndex,
					curEntryIndex, isOverStd));
		}
		String isOver = isOverStd ? "1" : "0";
		// isover is written only when it changes, so an unchanged flag does not run the "isover"
		// branch that clears overdesc.
		if (!isOver.equalsIgnoreCase(entry.getString("isover"))) {
			getModel().setValue("isover", isOver, curEntryIndex, parentEntryIndex);
		}
		setTripStdShowInfo(entry, attribute, parentEntryIndex, curEntryIndex);
		// The display text is refreshed before the hook runs. The returned value is the hook's
		// result, so a subclass can change what callers see as over.
		CheckEntryStdResult result = afterCheckEntryStdIsOver(isOverStd, parentEntryIndex, curEntryIndex);
		return result.isOver();
	}

	/**
	 * 子类可以调用该方法，来对该明细超标进行详细设置，比如设置超标原因等。由于后期可能需要添加一些新的字段来进行记录，所以该方法返回CheckEntryStdResult对象，子类可继承该对象来设置其他内容。
	 * @param entryIsOver 明细是否超标，true为超标
	 * @param tripEntryIndex 差旅信息分录的索引
	 * @param detailIndex 差旅明细行索引
	 * @return 超标结果对象，子类可复写该方法
	 */
	protected CheckEntryStdResult afterCheckEntryStdIsOver(boolean entryIsOver, int tripEntryIndex, int detailIndex){
		return new CheckEntryStdResult(entryIsOver, tripEntryIndex, detailIndex);
	}

	/**
	 * Result passed back from afterCheckEntryStdIsOver. Subclasses can extend it to carry more
	 * per-row detail while the base class reads only isOver.
	 */
	protected static class CheckEntryStdResult {
		private boolean isOver;
		private int tripEntryIndex;
		private int detailIndex;

		public CheckEntryStdResult(boolean isOver, int tripEntryIndex, int detailIndex) {
			this.isOver = isOver;
			this.tripEntryIndex = tripEntryIndex;
			this.detailIndex = detailIndex;
		}

		public void setTripEntryIndex(int tripEntryIndex) {
			this.tripEntryIndex = tripEntryIndex;
		}

		public void setOver(boolean over) {
			isOver = over;
		}

		public void setDetailIndex(int detailIndex) {
			this.detailIndex = detailIndex;
		}

		public boolean isOver() {
			return isOver;
		}

		public int getTripEntryIndex() {
			return tripEntryIndex;
		}

		public int getDetailIndex() {
			return detailIndex;
		}
	}

	protected boolean checkAccdAllowanceEntryStdIsOver(DynamicObject entry, int parentEntryIndex, int curEntryIndex, StdPreCalContext stdPreCalContext) {
		// A row is over when it is not exempt (useroutstdctrl), is not a cancelled order, and its
		// entered amount is strictly greater than the total standard including the high-season
		// share when enabled. With 500 against 450 the row is over; 450 against 450 is not.
		// tripstdsumupover is written to match either way.
		boolean isOverStd = false;
		boolean isCancelOrder = entry.getBoolean("iscancelorder");
		BigDecimal oriEntryAmount = entry.getBigDecimal("orientryamount");
		boolean userOutStdCtrl = entry.getBoolean("useroutstdctrl");
		BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd(), entry);

		StringBuilder builder = new StringBuilder(0);
		builder.append("userOutStdCtrl").append(":").append(userOutStdCtrl).append(";");
		builder.append("isCancelOrder").append(":").append(isCancelOrder).append(";");
		builder.append("oriEntryAmount").append(":").append(oriEntryAmount).append(";");
		builder.append("oriMaxStdAmount").append(":").append(oriMaxStdAmount).append(";");
		logger.debug(builder.toString());
		// 当报销金额 > 标准金额，更新报销金额的标识
		if (!userOutStdCtrl && !isCancelOrder && oriEntryAmount.compareTo(oriMaxStdAmount) > 0) {
			getModel().setValue("tripstdsumupover", Boolean.TRUE, curEntryIndex, parentEntryIndex);
			isOverStd = true;
			logger.debug("std over");
		} else {
			getModel().setValue("tripstdsumupover", Boolean.FALSE, curEntryIndex, parentEntryIndex);
			logger.debug("std not over");
		}
		logger.debug("isOverStd : " + isOverStd);
		return isOverStd;
	}

	protected boolean checkVehicEntryStdIsOver(DynamicObject entry, int parentEntryIndex, int curEntryIndex ) {
		// Compares the row's chosen seat grades with the standard grades through
		// TripStandardUtils.isOverVhcStd. A cancelled order is never over. isovervhcstd is written
		// on every call.
		DynamicObjectCollection entrySeatGrade = entry.getDynamicObjectCollection("mulseatgrade");
		DynamicObjectCollection seatGradeStd = entry.getDynamicObjectCollection("stdseatgrade");
		boolean isCancelOrder = entry.getBoolean("iscancelorder");
		boolean isOverStd = TripStandardUtils.isOverVhcStd(entrySeatGrade, seatGradeStd) && !isCancelOrder;
		getModel().setValue("isovervhcstd", isOverStd, curEntryIndex, parentEntryIndex);
		return isOverStd;
	}


	protected void updateAllStd(boolean fireCalcuHighDays, boolean updateEntryAmount) {
		// Display texts are cleared first, except during submit. The first pass gathers every
		// traveler of every row so that beforeLoopTrip can load users, orgs and companies once.
		// The second pass then reuses that cache and the StdPreCalContext for each row.
		DynamicObjectCollection tripEntryCollction = getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry");
		clearAllEntryStdShow(tripEntryCollction);

		Set<Long> allUserIds = new HashSet<>(tripEntryCollction.size());
		for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
			DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
			DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
			for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
				DynamicObject detailEntry = detailEntryCollction.get(detailEntryIndex);
				Set<Long> userSet = getTravelersOfEntry(detailEntry, tripEntryIndex, detailEntryIndex);
				allUserIds.addAll(userSet);
			}
		}
		beforeLoopTrip(allUserIds);

		StdPreCalContext stdPreCalContext = buildStdPreCalContext(tripEntryCollction);
		Long companyId = stdPreCalContext.getCompanyId() != null ? stdPreCalContext.getCompanyId() : getCompanyId();

		// The extension proxy is created once here and passed to getTripDelayDayWithProxy for each
		// row, instead of being created per row as getTripDelayDay does.
		PluginProxy<ITripStdDaysFormula> tripStdDaysFormulaProxy = PluginProxy.create(ITripStdDaysFormula.class,
				"FI_ER_TRIPSTD_V2_STDDAYS_FORMULA");

		for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
			DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
			DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
			for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
				DynamicObject detailEntry = detailEntryCollction.get(detailEntryIndex);
				// Rows outside an enabled standard are cleared inside isControlEntryStd and
				// skipped. High-season days are not recomputed when only display text is to be
				// refreshed.
				if (isControlEntryStd(detailEntry, tripEntryIndex, detailEntryIndex, stdPreCalContext)) {
					//仅设置标准显示信息时，不重新计算旺季天数
					if(!isOnlySetTripStdShowInfoOfEntry(stdPreCalContext)){
						calcuHighSeasonDay(detailEntryIndex, tripEntryIndex, fireCalcuHighDays, getTripDelayDayWithProxy(tripEntryIndex, detailEntryIndex, companyId, tripStdDaysFormulaProxy, stdPreCalContext));
					}
					//保存时需要刷新标准币别
					entryPropertyUpdateStd(detailEntry, tripEntryIndex, detailEntryIndex, updateEntryAmount, stdPreCalContext);
				}
			}
		}
	}

	/**
	 * 提前查询差旅标准计算需要的数据，为后续优化批量查询标准做准备
	 *
	 * @param tripEntryCollction
	 * @return 差旅标准预计算上下文
	 */
	private StdPreCalContext buildStdPreCalContext(DynamicObjectCollection tripEntryCollction) {
		// User, department, inclusion and reimbursement-level data are built only when trip
		// entries exist; the settings and switches are always filled. The switches repeat the
		// isOpen* rules, so the head fields must already be set by setStdControlFieldOnBillHead.
		StdPreCalContext stdPreCalContext = new StdPreCalContext();
		if (tripEntryCollction != null && tripEntryCollction.size() > 0) {
			// 出差人员用户对象构建
			UserDynamicObj userDynamicObj = buildUserDynObj(tripEntryCollction);
			stdPreCalContext.setUserDynamicObj(userDynamicObj);

			// 用户所在部门和公司构建
			DepCompanyObj depCompanyObj = buildDepCompanyObj(userDynamicObj);
			stdPreCalContext.setDepCompanyObj(depCompanyObj);

			// 出差人员与住宿、车票的包含关系释义
			IncludeEmployeeObj includeEmployeeObj = buildIncludeEmployeeObj(userDynamicObj);
			stdPreCalContext.setIncludeEmployeeObj(includeEmployeeObj);

			// 用户与费用报销级别构建
			UserComReimLevelObj userComReimLevelObj = buildUserComReimLevelObj(userDynamicObj, depCompanyObj);
			stdPreCalContext.setUserComReimLevelObj(userComReimLevelObj);
		}
		Long companyId = getCompanyId();
		stdPreCalContext.setCompanyId(companyId);
		//差旅标准管控力度单独参数
		stdPreCalContext.setTripStandardControlLevel(SystemParamterUtil.getTripStandardControlLevel(companyId));
		//交通工具管控力度
		stdPreCalContext.setVehicleStdControlLevel(SystemParamterUtil.getVehicleStdControlLevel(companyId));
		//多出差人差旅标准控制方式
		stdPreCalContext.setMultiTravelerStdControlType(SystemParamterUtil.getMultiTravelerStdControlType(companyId));
		//公司启用差旅标准
		stdPreCalContext.setEnableTripStandard(SystemParamterUtil.isEnableTripStandard(companyId));
		//公司启用旺季差旅标准
		stdPreCalContext.setEnableHighSeasonTripStandard(SystemParamterUtil.isEnableHighSeasonTripStandard(companyId));
		//住宿补助控制方式为管控，且按总数超标校验的情况：是否只进行总数校验
		stdPreCalContext.setTripStdNeedOnlySumCheck(SystemParamterUtil.getTripStdNeedOnlySumCheck(companyId));
		//是否需要进行总数超标校验
		stdPreCalContext.setTripStdNeedSumCheck(SystemParamterUtil.getTripStdNeedSumCheck(companyId));
		boolean openTripStd = isOpenTripStd();
		// Accommodation/allowance and vehicle control need the trip standard itself to be on, and
		// high season additionally needs accommodation/allowance control. With isopentripstd
		// false, all three are false whatever the other head flags hold.
		boolean openAccdAndAllowanceStd = openTripStd && (boolean) this.getView().getModel().getDataEntity().getBoolean("tripstandcon");
		boolean openVehicStd = openTripStd && this.getView().getModel().getDataEntity().getBoolean("isnoctrltripvhcctrlv");
		boolean openHighSeasonStd = openAccdAndAllowanceStd && this.getView().getModel().getDataEntity().getBoolean("isopenhighseasontripstd");
		stdPreCalContext.setOpenAccdAndAllowanceStd(openAccdAndAllowanceStd);
		stdPreCalContext.setOpenVehicStd(openVehicStd);
		stdPreCalContext.setOpenHighSeasonStd(openHighSeasonStd);
		String billstatus = (String) this.getView().getModel().getValue("billstatus");
		boolean onlyShowInfo = !(ErBillStatusEnum.A.name().equals(billstatus) || ErBillStatusEnum.D.name().equals(billstatus));
		stdPreCalContext.setOnlySetTripStdShowInfo(onlyShowInfo);
		// Mirrors isOpenTripDateControl: the system parameter, a single traveler or multiple
		// travelers with travelerssamestd on, and the trip standard on.
		boolean openTripDateControl = SystemParamterUtil.isOpenTripDateControl(companyId) && (!(boolean) this.getView().getModel().getValue("istravelers") ||
				((boolean) this.getView().getModel().getValue("istravelers") && (boolean) this.getView().getModel().getValue("travelerssamestd"))) && openTripStd;
		stdPreCalContext.setOpenTripDateControl(openTripDateControl);

		return stdPreCalContext;
	}

	private UserComReimLevelObj buildUserComReimLevelObj(UserDynamicObj userDynamicObj, DepCompanyObj depCompanyObj) {
		// The org ids are the departments of every loaded user plus the company ids found for
		// those departments. Reimbursement levels are initialised for all users against that
		// combined set.
		UserComReimLevelObj userComReimLevelObj = new UserComReimLevelObj();
		Map<Long, DynamicObject> userObjMap = userDynamicObj.getUserObjMap();
		Set<Long> userIds = userObjMap.keySet();
		Set<Long> orgIds = new HashSet<>(0);
		Set<Long> userDepIds = userObjMap.entrySet().stream().flatMap(
				userDynObj -> ((DynamicObject) userDynObj.getValue()).getDynamicObjectCollection("entryentity").stream()
		).map(userEntity -> userEntity.getLong("dpt.id")).collect(Collectors.toSet());
		Map<Long, Map<String, Object>> orgByPattern = depCompanyObj.getOrgByPattern();
		Set<Long> companys = orgByPattern.values().stream().map(m -> (Long) m.get("id")).collect(Collectors.toSet());
		orgIds.addAll(userDepIds);
		orgIds.addAll(companys);
		userComReimLevelObj.initialUserReimLevel(userIds, orgIds);
		return userComReimLevelObj;
	}

	private IncludeEmployeeObj buildIncludeEmployeeObj(UserDynamicObj userDynamicObj) {
		// Initialises both the accommodation and the vehicle inclusion data for the same set of
		// user ids.
		IncludeEmployeeObj includeEmployeeObj = new IncludeEmployeeObj();
		Map<Long, DynamicObject> userObjMap = userDynamicObj.getUserObjMap();
		Set<Long> userIds = userObjMap.keySet();
		includeEmployeeObj.initialAccIncludeEmployeeObj(userIds);
		includeEmployeeObj.initialVehicleIncludeEmployeeObj(userIds);
		return includeEmployeeObj;
	}

	private DepCompanyObj buildDepCompanyObj(UserDynamicObj userDynamicObj) {
		// Users without a department entry, and entries without a department, are skipped before
		// the orgs are resolved.
		DepCompanyObj depCompanyObj = new DepCompanyObj();
		Map<Long, DynamicObject> userObjMap = userDynamicObj.getUserObjMap();
		Set<Long> userDepIds = userObjMap.values().stream().filter(v -> v.get("entryentity") != null).flatMap(v -> v.getDynamicObjectCollection("entryentity").stream())
				.filter(userEntryEntity -> userEntryEntity.get("dpt") != null).map(userEntryEntity -> userEntryEntity.getDynamicObject("dpt").getLong("id")).collect(Collectors.toSet());
		depCompanyObj.initialMapByOrgs(userDepIds);
		return depCompanyObj;
	}

	private UserDynamicObj buildUserDynObj(DynamicObjectCollection tripEntryCollction) {
		// Travelers come from each trip card's "travelers" and from every controlled detail row.
		// Calling isControlEntryStd here also clears standards on uncontrolled rows and zeroes
		// high-season days on non-accommodation rows before the main loop does the same.
		UserDynamicObj userDynamicObj = new UserDynamicObj();
		Set<Long> tripUserSet = new HashSet<>(0);
		for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
			DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
			DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
			List<Long> userIds = travelers.stream().filter(traveler -> traveler.get("fbasedataid") != null)
					.map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toList());
			tripUserSet.addAll(userIds);

			if (detailEntryCollction != null) {
				for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
					DynamicObject detailEntry = detailEntryCollction.get(detailEntryIndex);
					if (isControlEntryStd(detailEntry, tripEntryIndex, detailEntryIndex)) {
						Set<Long> userSet = getTravelersOfEntry(detailEntry, tripEntryIndex, detailEntryIndex);
						tripUserSet.addAll(userSet);
					}
				}
			}
		}
		//过滤员工属于同一个公司的先提前查询到缓存
		userDynamicObj.initialMapByUser(tripUserSet);
		return userDynamicObj;
	}

	/**
	 * 遍历差旅明细前，提前申请接口中需要的各种相关信息
	 *
	 * @param allUserIds
	 */
	private void beforeLoopTrip(Set<Long> allUserIds) {
		// Stores three maps in ActionLocalCache under keys named after the classes that read them:
		// users by id, department id to company id, and user id to the set of companies of their
		// departments. A department with no company maps to 0L. A user in two departments of the
		// same company gets a one-element set.
		ActionLocalCache resultMap = ActionLocalCache.get();

		Map<Object, DynamicObject> userMap = CommonServiceHelper.getUsers(allUserIds);
		resultMap.put("kd.fi.er.business.servicehelper.CommonServiceHelper.USER_DYNAMIC_OBJECT_MAP", userMap);

		Set<Long> allOrgIds = new HashSet<Long>(userMap.size());
		for (DynamicObject user : userMap.values()) {
			//遍历多部门用于查询员工所有的公司
			Set<Long> orgs = user.getDynamicObjectCollection("entryentity").stream().map(v -> v.getLong("dpt.id")).collect(Collectors.toSet());
			allOrgIds.addAll(orgs);
		}
		logger.info("allOrgIds.size: " + allOrgIds.size());
		Map<Long, Long> orgCompanyMap = new HashMap<Long, Long>(allOrgIds.size());
		for (Long orgId : allOrgIds) {
			Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyfromOrg(orgId);
			Long companyId = (Long) companyByOrg.getOrDefault("id", 0L);
			orgCompanyMap.put(orgId, companyId);
		}
		resultMap.put("kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.ORG_COMPANY", orgCompanyMap);
		logger.info("getCompanyFromOrg finished");

		// 提前计算人员所属的公司，为住宿补助按总金额/人、车票按座位等级管控做准备
		Map<Long, Set<Long>> userCompanysMap = new HashMap<Long, Set<Long>>(userMap.size());
		for (DynamicObject user : userMap.values()) {
			long userId = user.getLong("id");
			Set<Long> companyIds = user.getDynamicObjectCollection("entryentity").stream().map(
					v -> v.getLong("dpt.id")).map(v -> orgCompanyMap.get(v)).collect(Collectors.toSet());
			userCompanysMap.put(userId, companyIds);
		}
		resultMap.put("kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_COMPANYS", userCompanysMap);
	}


	@Deprecated
	protected void updateAllStd() {
		updateAllStd(true, true);
	}

	private void updateAccdAndAllowanceStd(List<Long> userIds, ControlMethodEnum controlMethodEnum, String mulTraStdCtrType,
										   DynamicObject entry, DynamicObject tripExpenseItem, int parentEntryIndex, int curEntryIndex,
										   Map<String, Object> extMap, boolean flag, StdPreCalContext stdPreCalContext) {
		// The standard is looked up only when the row has both an entry currency and a trip area,
		// and only the first returned detail is used. With no detail, both standard amounts are
		// zero. Under the "max" multi-traveler type, an accommodation standard is multiplied by
		// the traveler count: 300 for 3 travelers becomes 900.
		IDataModel model = getModel();
		model.setValue("controlmethod", controlMethodEnum.getValue(), curEntryIndex, parentEntryIndex);
		DynamicObject entryCurrency = getEntryCurrency(entry);

		DynamicObject tripArea = getTripAreaOfEntry(entry, parentEntryIndex, curEntryIndex);

		TripStandardDetail tripStdDetail = null;
		if (entryCurrency != null && tripArea != null) {
			List<TripStandardDetail> tripStdDetailList = TripStandardUtils.getAccmodationStdFromPageCache(userIds, this, mulTraStdCtrType,
					entryCurrency.getPkValue(), tripArea.getPkValue(), entry.getDynamicObject("expenseitem"), extMap, stdPreCalContext);
			tripStdDetail = tripStdDetailList == null || tripStdDetailList.isEmpty() ? null : tripStdDetailList.get(0);
		}

		BigDecimal tripSTDAmount = tripStdDetail == null ? BigDecimal.ZERO : tripStdDetail.getStandardamount();
		BigDecimal highSeasonTripSTDAmount = tripStdDetail == null ? BigDecimal.ZERO
				: tripStdDetail.getHighSeasonStandardamount();
		String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);
		if (EXPENSE_ITEM_ACCOMMODATION.equals(attribute) && "max".equals(mulTraStdCtrType)) {
			tripSTDAmount = tripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
			highSeasonTripSTDAmount = highSeasonTripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
		}
		model.setValue("tripstandardamount", tripSTDAmount, curEntryIndex, parentEntryIndex);
		model.setValue("hightripstandardamount", highSeasonTripSTDAmount, curEntryIndex, parentEntryIndex);
		setDetailQuoteType(parentEntryIndex, curEntryIndex, model, tripStdDetail);
		String ctrltype = tripExpenseItem.getString(TRIPEXP_CTRLTYPE);
		boolean userOutStdCtrl = tripStdDetail == null ? Boolean.FALSE : tripStdDetail.getUserOutStdCtrl();
		Object itemfrom = model.getValue("itemfrom",curEntryIndex,parentEntryIndex);
		Boolean isDeleteEntry = (Boolean) ActionLocalCache.get().getDefaultIfNull("isDeleteEntryEntity", false);
		// The entered amount is replaced by the standard only for subsidy rows whose item ctrltype
		// is "1", or "3" when isDeleteEntryEntity is not set, that are not exempt, when flag is
		// true, and whose itemfrom is not "3". The write happens only if the amount differs.
		// entryamount is then derived with the row's rate and quote type at the head currency's
		// precision.
		if ((StringUtils.equals(ctrltype, "1") || (StringUtils.equals(ctrltype, "3")&&!isDeleteEntry))
				&& StringUtils.equals(EXPENSE_ITEM_SUBSIDY, attribute)
				&& !userOutStdCtrl
				&& flag
				&& !"3".equals(itemfrom)) {
			BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd(), entry);
			BigDecimal oldStdAmount = (BigDecimal) model.getValue("orientryamount", curEntryIndex, parentEntryIndex);
			if (oldStdAmount.compareTo(oriMaxStdAmount) != 0) {
				model.setValue("orientryamount", oriMaxStdAmount, curEntryIndex, parentEntryIndex);
				String quoteType = (String) model.getValue("detailquotetype", curEntryIndex, parentEntryIndex);
				BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate", curEntryIndex, parentEntryIndex);
				if(quoteType != null && exchangeRate != null){
					BigDecimal entryAmount = AmountUtils.getCurrencyAmount(oriMaxStdAmount, exchangeRate,
							AmountUtils.getCurrencyPrecision(model, "currency"), quoteType);
					model.setValue("entryamount", entryAmount, curEntryIndex, parentEntryIndex);
				}
			}
		}
		// isovervhcstd is reset because this is not a vehicle row. setStdDetail copies the
		// looked-up detail, or its absence, into the row.
		model.setValue("isovervhcstd", Boolean.FALSE, curEntryIndex, parentEntryIndex);
		model.setValue("useroutstdctrl", userOutStdCtrl, curEntryIndex, parentEntryIndex);
		TripStandardUtils.setStdDetail(getModel(), tripStdDetail, curEntryIndex, parentEntryIndex);
	}

	private void setDetailQuoteType(int parentEntryIndex, int curEntryIndex, IDataModel model,
			TripStandardDetail tripStdDetail) {
		// With no standard found, the standard currency is set to 0 and the rate to 1. When the
		// row and standard currencies match, the row's own rate and quote type are copied.
		// Otherwise rate and quote type come from the system-parameter lookup from the standard
		// currency to the head currency, defaulting to 1 and "0" when the lookup gives none.
		if (tripStdDetail == null) {
			model.setValue("stdentrycurrency",0, curEntryIndex, parentEntryIndex);
			model.setValue("stdexchangerate",BigDecimal.ONE, curEntryIndex, parentEntryIndex);
			return;
		}
		// 行程报销单/差旅报销单 报销币别与标准币别一致，标准表单据上汇率 即为 报销单据上的汇率。
		Object exchangerate = getModel().getValue("exchangerate",curEntryIndex, parentEntryIndex);
		if(setStdexchangerateWhenExchangerateChanged(exchangerate, curEntryIndex, parentEntryIndex)){
			return;
		}

		BigDecimal exchangeRate = BigDecimal.ONE;
		String quoteType = "0";

		//转换成源币，根据引用规则从系统参数中获取汇率和报价方式
		Long srcCurrencyId = Long.valueOf(tripStdDetail.getCurrency());
		Long targetCurrencyId = ErCommonUtils.getPk(getModel().getValue("currency"));
		DynamicObject curEntry = (DynamicObject)
				((DynamicObject)this.getModel().getDataEntity().getDynamicObjectCollection("tripentry").get(parentEntryIndex)).
						getDynamicObjectCollection("entryentity").get(curEntryIndex);
		Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(getModel().getValue("company"),getModel().getValue("costcompany"),
				srcCurrencyId, targetCurrencyId, curEntry, getModel().getValue("bizdate"),2);

		quoteType = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"),"0");
		exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"),BigDecimal.ONE);

		model.setValue("stdexpquotetype",quoteType, curEntryIndex, parentEntryIndex);
		model.setValue("stdentrycurrency", srcCurrencyId, curEntryIndex, parentEntryIndex);
		model.setValue("stdexchangerate",exchangeRate, curEntryIndex, parentEntryIndex);
	}

	/**
	 * Overridable source of the currency used for the standard lookup; the base version reads the
	 * row's "entrycurrency".
	 */
	protected DynamicObject getEntryCurrency(DynamicObject entry) {
		return entry.getDynamicObject("entrycurrency");
	}

	/**
	 * Overridable source of the area used for the standard lookup; the base version reads the
	 * row's "triparea".
	 */
	protected DynamicObject getTripAreaOfEntry(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
		DynamicObject tripArea = entry.getDynamicObject("triparea");
		return tripArea;
	}

	private void updateTripVehicStd(List<Long> userList, Long companyId,
									ControlMethodEnum tripStandCtrTypeEnum, String attribute, DynamicObject entry, int parentEntryIndex, int curEntryIndex,
									Map<String, Object> extMap, StdPreCalContext stdPreCalContext) {
		// The standard seat grade collection is emptied in place and refilled from the values of
		// the map returned for these travelers. An empty map leaves the row with no standard
		// grades.
		IDataModel model = getModel();
		DynamicObjectCollection stdSeatGradeColl = entry.getDynamicObjectCollection("stdseatgrade");
		stdSeatGradeColl.removeAll(stdSeatGradeColl);
		Map<Object, DynamicObject> seatGradeStd = TripStandardUtils.getVhcSeatGradeStd(
				userList, companyId, attribute, this.getView().getPageCache(), this, extMap, stdPreCalContext);

		if (!seatGradeStd.isEmpty()) {
			for (Map.Entry<Object, DynamicObject> seatGrade : seatGradeStd.entrySet()) {
				DynamicObject entrySeatGrade = stdSeatGradeColl.addNew();
				entrySeatGrade.set("fbasedataid", seatGrade.getValue());
			}
		}
		model.setValue("controlmethod", tripStandCtrTypeEnum.getValue(), curEntryIndex, parentEntryIndex);
		// The sum-over flag belongs to accommodation/allowance rows, so a vehicle row carrying it
		// true has it cleared.
		if (entry.getBoolean("tripstdsumupover")) {
			model.setValue("tripstdsumupover", Boolean.FALSE, curEntryIndex, parentEntryIndex);
		}
		TripStandardUtils.setStdDetail(getModel(), extMap, curEntryIndex, parentEntryIndex);
	}

	/**
	 * 刷新标准，设置显示信息，属性为住宿/交通或补助，且人员包含在标准中，则显示对应的差旅标准
	 */

	protected void setTripStdShowInfo(DynamicObject entry, String attribute, int parentEntryIndex,
			int curEntryIndex) {
		// Exempt rows (useroutstdctrl) get empty display texts. The high-season text is built only
		// for accommodation/allowance rows. Exempt accommodation/allowance rows also have their
		// standard detail reset.
		logger.debug("设置差旅标准 (setTripStdShowInfo) 方法参数，parentEntryIndex: {}, curEntryIndex: {}",
				parentEntryIndex, curEntryIndex);
		String stdShow = "";
		String highSeason = "";
		if (!entry.getBoolean("useroutstdctrl")) {
			stdShow = TripStandardUtils.getTripStdShowInfoByDetailEntry(entry, attribute);
		}
		getModel().setValue("tripstdshow", stdShow, curEntryIndex, parentEntryIndex);
		if (ACCD_ALLOWANCE_ATTRIBUTE_LIST.contains(attribute) && !entry.getBoolean("useroutstdctrl")) {
			highSeason = TripStandardUtils
					.getTripStdShowInfoByDetailEntry("", entry, attribute, "hightripstandardamount");
		}
		getModel().setValue("highseasontripstdshow", highSeason, curEntryIndex, parentEntryIndex);
		if (entry.getBoolean("useroutstdctrl") && ACCD_ALLOWANCE_ATTRIBUTE_LIST.contains(attribute)) {
			TripStandardUtils.resetStdDetail(getModel(), curEntryIndex, parentEntryIndex);
		}
	}

	/**
	 * 差旅、报销单判斷是否在標準內開關都關閉的情況下都需要清掉標准值
	 *
	 * @param entry
	 * @param tripEntryIndex
	 * @param detailEntryIndex
	 * @return
	 */

	private boolean isControlEntryStd(DynamicObject entry, int tripEntryIndex, int detailEntryIndex) {
		// Shortcut with no context, so the switches are read from the head fields.
		return isControlEntryStd(entry, tripEntryIndex, detailEntryIndex, null);
	}

	/**
	 * A row is controlled when its attribute is accommodation/allowance and that switch is open,
	 * or vehicle and that switch is open. Any other attribute is not controlled. A null row, or
	 * one without an expense item, returns true and is left for the caller's own checks.
	 */
	private boolean isControlEntryStd(DynamicObject entry, int tripEntryIndex, int detailEntryIndex, StdPreCalContext stdPreCalContext) {
		boolean isNeed = true;
		if (entry != null) {
			DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
			if (tripExpenseItem != null) {
				String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);
				if (ACCD_ALLOWANCE_ATTRIBUTE_LIST.contains(attribute)) {
					boolean openAccd = stdPreCalContext!=null && stdPreCalContext.getOpenAccdAndAllowanceStd()!=null ? stdPreCalContext.getOpenAccdAndAllowanceStd() : isOpenAccdAndAllowanceStd();
					isNeed = isNeed && openAccd;
				} else if (VEHIC_ATTRIBUTE_LIST.contains(attribute)) {
					boolean openVehic = stdPreCalContext!=null && stdPreCalContext.getOpenVehicStd()!=null ? stdPreCalContext.getOpenVehicStd() : isOpenVehicStd();
					isNeed = isNeed && openVehic;
				} else {
					isNeed = false;
				}
				//属性不是住宿或补助的，旺季天数设置为0
				if(!ACCD_ALLOWANCE_ATTRIBUTE_LIST.contains(attribute)){
					getModel().setValue("highseasondaycount", BigDecimal.ZERO, detailEntryIndex, tripEntryIndex);
				}
			}
		}
		// 清除差旅标准
		if (entry != null && !isNeed) {
			clearEntryStd(entry, tripEntryIndex, detailEntryIndex);
		}
		return isNeed;
	}

	/**
	 * 清除完提交后关闭相关开关添加的数据
	 */
	private void clearEntryStd(DynamicObject entry, int tripEntryIndex, int detailEntryIndex) {
		// Each field is written only when it holds a non-default value, so clearing an already
		// clean row raises no change handling.
		IDataModel model = getModel();
		if (entry.getBoolean("isovervhcstd")) {
			model.setValue("isovervhcstd", Boolean.FALSE, detailEntryIndex, tripEntryIndex);
		}
		if (entry.getBigDecimal("tripstandardamount").compareTo(BigDecimal.ZERO)>0) {
			model.setValue("tripstandardamount", BigDecimal.ZERO, detailEntryIndex, tripEntryIndex);
		}
		if (entry.getBigDecimal("hightripstandardamount").compareTo(BigDecimal.ZERO)>0) {
			model.setValue("hightripstandardamount", BigDecimal.ZERO, detailEntryIndex, tripEntryIndex);
		}
		//标准座位
		DynamicObjectCollection seatGrade = entry.getDynamicObjectCollection("stdseatgrade");
		if (seatGrade != null && seatGrade.size() > 0) {
			model.setValue("stdseatgrade", null, detailEntryIndex, tripEntryIndex);
		}
		//总额超标
		if (entry.getBoolean("tripstdsumupover")) {
			model.setValue("tripstdsumupover", Boolean.FALSE, detailEntryIndex, tripEntryIndex);
		}
		if (entry.getBoolean("isover")) {
			model.setValue("isover", "0", detailEntryIndex, tripEntryIndex);
		}
		//清掉超标显示信息
		if (StringUtils.isNotEmpty(entry.getString("tripstdshow"))) {
			model.setValue("tripstdshow", null, detailEntryIndex, tripEntryIndex);
		}
		if (StringUtils.isNotEmpty(entry.getString("highseasontripstdshow"))) {
			model.setValue("highseasontripstdshow", null, detailEntryIndex, tripEntryIndex);
		}
		//重置标准明细
		TripStandardUtils.resetStdDetail(getModel(), detailEntryIndex, tripEntryIndex);
	}

	/**
	 * 清空所有超标显示信息
	 */
	private void clearAllEntryStdShow(DynamicObjectCollection tripEntryCollction) {
		// During submit the loop is skipped, because beforeDoOperation sets the "submit"
		// ThreadCache entry and the texts are rebuilt row by row right afterwards. Only non-empty
		// texts are cleared, to avoid needless change events.
		if (ThreadCache.exists(OP_SUBMIT)) {
			logger.info("clearAllEntryStdShow 提交场景，跳过循环");
			return;
		}
		logger.info("clearAllEntryStdShow 开始循环");
		for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
			DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
			DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
			for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
				if (StringUtils.isNotEmpty(detailEntryCollction.get(detailEntryIndex).getString("tripstdshow"))) {
					getModel().setValue("tripstdshow", null, detailEntryIndex, tripEntryIndex);
				}
			}
		}
		logger.info("clearAllEntryStdShow 结束循环");
	}

	/**
	 * 获取公司ID
	 */

	protected Long getCompanyId() {
		// Returns 0 when no company is set. Callers treat 0 as "no company", for example
		// refreshAllDetailEntryTripArea.
		Object company = this.getView().getModel().getValue("company");
		Long companyId = company == null ? Long.valueOf(0L) : (Long) ((DynamicObject) company).getPkValue();
		return companyId;
	}

	/**
	 * 住宿补助差旅标准是否开启
	 */
	protected boolean isOpenAccdAndAllowanceStd() {
		// Requires both the trip standard head switch and the "tripstandcon" flag written from the
		// control level.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		return isOpenTripStd() && (boolean) dataEntity.getBoolean("tripstandcon");
	}

	/**
	 * 差旅标准是否开启
	 */
	private boolean isOpenTripStd() {
		// Reads the head field written by setStdControlFieldOnBillHead from the company's
		// trip-standard setting.
		DynamicObject dataEntity = this.getView().getModel().getDataEntity();
		return (boolean) dataEntity.getBoolean("isopentripstd");
	}

	/**
	 * 旺季开关是否开启
	 */
	protected boolean isOpenHighSeasonStd() {
		// High season counts only when accommodation/allowance control is on as well as its own
		// head flag.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		return isOpenAccdAndAllowanceStd() && (boolean) dataEntity.getBoolean("isopenhighseasontripstd");
	}


	protected boolean isOpenVehicStd() {
		// Requires both the trip standard head switch and the "isnoctrltripvhcctrlv" flag written
		// from the vehicle control level.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		return isOpenTripStd() && (boolean) dataEntity.getBoolean("isnoctrltripvhcctrlv");
	}

	/**
	 * 更新补助明细的标准金额和填写金额
	 *
	 * @param detailEntryIndex
	 * @param tripEntryIndex
	 */
	protected boolean calculateAllowanceAndSet(int detailEntryIndex, int tripEntryIndex) {
		// Returns false and writes nothing unless accommodation/allowance control is on and the
		// row has an expense item. The row must also be a subsidy row whose ctrltype is "1", or
		// "3" outside the temp-saved bind pass, not exempt, with settlement type other than "2",
		// and with an amount different from the standard. With standard 200 and amount 150 it
		// writes 200 and returns true; if the amount is already 200 it returns false.
		DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry");
		DynamicObject entry = tripEntryCollction.get(tripEntryIndex).getDynamicObjectCollection("entryentity")
				.get(detailEntryIndex);

		if (!isOpenAccdAndAllowanceStd()) {
			return false;
		}
		DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
		if (tripExpenseItem == null) {
			return false;
		}
		String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);

		boolean userOutStdCtrl = entry.getBoolean("useroutstdctrl");
		String settlementtype = entry.getString("settlementtype");

		String ctrltype = tripExpenseItem.getString(TRIPEXP_CTRLTYPE);
		BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd(), entry);
		if ((!StringUtils.equals(ctrltype, "1") && (!StringUtils.equals(ctrltype, "3")|| "true".equals(getPageCache().get("isafterbinddata")) ))
				|| !StringUtils.equals(EXPENSE_ITEM_SUBSIDY, attribute)
				|| userOutStdCtrl
				|| "2".equals(settlementtype)
				|| oriMaxStdAmount.compareTo((BigDecimal) getModel().getValue("orientryamount", detailEntryIndex, tripEntryIndex)) == 0) {
			return false;
		}
		this.getModel().setValue("orientryamount", oriMaxStdAmount, detailEntryIndex, tripEntryIndex);
		return true;
	}

	private String makeUpTipNumbers(int row, int parentIndex) {
		// New-style trip reimbursement bills show only the row number. Other bills show card and
		// row numbers, and CharUtil adjusts the final punctuation of the text.
		String noticeCoordinate;
		if (DailyBillServiceHelper.isNewTripReim(getModel().getDataEntity())) {
			noticeCoordinate = String.format(ResManager.loadKDString("第%s行明细",
					"AbstractTripStdCtrlPlugin_3", "fi-er-formplugin"), row);
		} else {
			noticeCoordinate = String.format(ResManager.loadKDString("行程%1$s，第%2$s行明细。",
					"AbstractTripStdCtrlPlugin_7", "fi-er-formplugin"), parentIndex, row);
			noticeCoordinate = CharUtil.replaceLastPunctuationConcise(noticeCoordinate);
		}
		return noticeCoordinate;
	}

	/**
	 * 逾期天数（交通工具类浮动天数）
	 *
	 * @param cardIndex
	 * @param rowIndex
	 * @param companyId
	 * @return
	 */
	protected BigDecimal getTripDelayDay(int cardIndex, int rowIndex, Long companyId) {
		/* 逾期天数提供扩展接口，有扩展插件时由其计算标准天数，具体可查看接口定义：ITripStdDaysFormula.java */
		BigDecimal delayDay = getTripDelayDay(cardIndex, rowIndex, companyId, false);
		// When an extension for the standard-days formula is registered, the first plugin receives
		// the row and the default delay, and its result replaces the delay. The value passes
		// through a double. A new proxy is created on every call.
		PluginProxy<ITripStdDaysFormula> pluginProxy = PluginProxy.create(ITripStdDaysFormula.class,
				"FI_ER_TRIPSTD_V2_STDDAYS_FORMULA");
		if (pluginProxy.getPlugins().size() > 0) {
			// 获取对应的行程明细
			DynamicObjectCollection tripEntry = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
			DynamicObjectCollection detailEntrys = tripEntry.get(cardIndex)
					.getDynamicObjectCollection("entryentity");
			DynamicObject detailEntry = detailEntrys.get(rowIndex);
			ITripStdDaysFormula iTripStdDaysFormula = pluginProxy.getPlugins().get(0);
			double stdDays = iTripStdDaysFormula.calculateStdDays(
					new DetailEntryDynamicObjectWrapper(detailEntry), delayDay.doubleValue()
			);
			delayDay = BigDecimal.valueOf(stdDays);
		}
		return delayDay;
	}

	private BigDecimal getTripDelayDayWithProxy(int cardIndex, int rowIndex, Long companyId, PluginProxy<ITripStdDaysFormula> pluginProxy,StdPreCalContext stdPreCalContext) {
		// Same as getTripDelayDay but with a proxy created by the caller, so a loop over many rows
		// creates it once. A null proxy just keeps the default delay.
		BigDecimal delayDay = getTripDelayDay(cardIndex, rowIndex, companyId, false, stdPreCalContext);
		if (pluginProxy != null && pluginProxy.getPlugins().size() > 0) {
			// 获取对应的行程明细
			DynamicObjectCollection tripEntry = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
			DynamicObjectCollection detailEntrys = tripEntry.get(cardIndex)
					.getDynamicObjectCollection("entryentity");
			DynamicObject detailEntry = detailEntrys.get(rowIndex);
			ITripStdDaysFormula iTripStdDaysFormula = pluginProxy.getPlugins().get(0);
			double stdDays = iTripStdDaysFormula.calculateStdDays(
					new DetailEntryDynamicObjectWrapper(detailEntry), delayDay.doubleValue()
			);
			delayDay = BigDecimal.valueOf(stdDays);
		}
		return delayDay;
	}

	/**
	 * 逾期天数（交通工具类浮动天数）
	 *
	 * @param cardIndex
	 * @param rowIndex
	 * @param companyId
	 * @param isExt
	 * @return
	 */
	protected BigDecimal getTripDelayDay(int cardIndex, int rowIndex, Long companyId, boolean isExt){
		return getTripDelayDay(cardIndex, rowIndex, companyId, isExt, null);
	}

		/**
         * 逾期天数（交通工具类浮动天数），可由预计算上下文提供行程期间控制开关
         *
         * @param cardIndex
         * @param rowIndex
         * @param companyId
         * @param isExt
         * @return
         */
	protected BigDecimal getTripDelayDay(int cardIndex, int rowIndex, Long companyId, boolean isExt,StdPreCalContext stdPreCalContext) {
		// On the mobile consumer page, trip cards come from the parent view's model, while the row
		// is read from card 0 of this page's own model. Non-subsidy rows always get zero. Without
		// trip date control, subsidy rows get the company's configured delay.
		IDataModel model = getModel();
		String formId = getView().getFormShowParameter().getFormId();
		boolean isCardMobSecondPage = false;
		if (StringUtils.equals(formId, "er_tripreimconsumer_mb")) {
			model = getView().getParentView().getModel();
			isCardMobSecondPage = true;
		}
		String billKind = getModel().getDataEntity().getString("billkind");
		DynamicObjectCollection mainPageTripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
		DynamicObjectCollection tripEntry = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
		DynamicObjectCollection detailEntry = tripEntry.get(isCardMobSecondPage ? 0 : cardIndex).getDynamicObjectCollection("entryentity");
		DynamicObject curRow = detailEntry.get(rowIndex);

		if(curRow.getDynamicObject("expenseitem") != null && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(),curRow.getDynamicObject("expenseitem").getString("attribute"))){
			boolean openTripDateCtrl = stdPreCalContext != null && stdPreCalContext.getOpenTripDateControl() != null ? stdPreCalContext.getOpenTripDateControl() : isOpenTripDateControl();
			if(!openTripDateCtrl){
				return TripHighSeasonStandardUtil.getDelayDay(companyId);
			}
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			switch (billKind) {
				// 单据定义
				case "0":
					// On the mobile page the card number comes from the "index" custom parameter.
					// Without it the card counts as one past the last parent card, so its previous
					// card is the last one.
					if (isCardMobSecondPage) {
						Integer index = (Integer) getView().getFormShowParameter().getCustomParam("index");
						cardIndex = index == null ? mainPageTripEntry.size() : index;
					}
					// The first card always gets the delay. A later card gets it only when the
					// previous card's end date and this card's start date differ at day precision;
					// continuing on the same day gives zero, and a missing date gives zero as
					// well.
					if (cardIndex == 0) {
						return TripHighSeasonStandardUtil.getDelayDay(companyId);
					}
					//获取前一张单据结束时间
					Date preTripEndDay = mainPageTripEntry.get(cardIndex - 1).getDate("enddate");
					//获取本单据开始时间
					Date curTripStartDay = tripEntry.get(isCardMobSecondPage ? 0 : cardIndex).getDate("startdate");
					//比较 前一张单据结束时间是否和 本单据开始时间相同
					if(preTripEndDay != null && curTripStartDay != null && !simpleDateFormat.format(preTripEndDay).equals(simpleDateFormat.format(curTripStartDay))){
						return TripHighSeasonStandardUtil.getDelayDay(companyId);
					}
					return BigDecimal.ZERO;
					// 网格定义
				case "1":
					// Grid bills give zero when a row date is missing, and the delay to the first
					// row. A later row gets zero when an earlier row (lower seq) with the same
					// expense item ends on or after this row's start day, and the delay otherwise.
					// Dates are compared at day precision through format and parse.
					if(curRow.getDate("trip2startdate") == null || curRow.getDate("trip2enddate") == null) {
						return BigDecimal.ZERO;
					}
					if (rowIndex == 0) {
						return TripHighSeasonStandardUtil.getDelayDay(companyId);
					}
					List<DynamicObject> expenseItemList = detailEntry.stream().filter(v -> {
						try {
							return Integer.parseInt(v.getString("seq")) <
									Integer.parseInt(curRow.getString("seq")) &&
									v.getDynamicObject("expenseitem") != null && v.getDynamicObject("expenseitem").getLong("id") == curRow.getDynamicObject("expenseitem").getLong("id") &&
									v.getDate("trip2startdate") != null && v.getDate("trip2enddate") != null &&
									simpleDateFormat.parse(simpleDateFormat.format(v.getDate("trip2enddate"))).compareTo(
											simpleDateFormat.parse(simpleDateFormat.format(curRow.getDate("trip2startdate")))) >= 0;
						} catch (ParseException e) {
							e.printStackTrace();
							logger.error(e);
						}
						return false;
					}).collect(Collectors.toList());
					if (expenseItemList.isEmpty()) {
						return TripHighSeasonStandardUtil.getDelayDay(companyId);
					}
					return BigDecimal.ZERO;
				default:
					return BigDecimal.ZERO;
			}
		}else{
			return BigDecimal.ZERO;
		}


	}

	/**
	 * 刷新高季天数
	 */
	private void refreshAllHighSeasonDay() {
		// Recomputes high-season days for every detail row of every card, overwriting the stored
		// value (fireCalcuHighDays is true).
		DynamicObjectCollection tripEntry = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
		Long companyId = getCompanyId();
		IntStream.range(0, tripEntry.size()).forEach(pIdx -> {
			DynamicObjectCollection detailEntry = tripEntry.get(pIdx).getDynamicObjectCollection("entryentity");
			IntStream.range(0, detailEntry.size()).forEach(idx -> {
				calcuHighSeasonDay(idx, pIdx, true, getTripDelayDay(pIdx, idx, companyId));
			});
		});
	}

	/**
	 * 刷新补助天数
	 */
	private void refreshAllCalDayCount() {
		// Rewrites caldaycount on every row unconditionally, so each row raises its caldaycount
		// change handling.
		DynamicObjectCollection tripEntry = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
		Long companyId = getCompanyId();
		IntStream.range(0, tripEntry.size()).forEach(pIdx -> {
			DynamicObjectCollection detailEntry = tripEntry.get(pIdx).getDynamicObjectCollection("entryentity");
			IntStream.range(0, detailEntry.size()).forEach(idx -> {
				updateCalDayCountByRow(getModel(), pIdx, idx, companyId);
			});
		});
	}

	private boolean isOpenTripDateControl(){
		// Trip date control applies when the company parameter is on, the bill has a single
		// traveler or has multiple travelers with travelerssamestd on, and the trip standard head
		// switch is on.
		return SystemParamterUtil.isOpenTripDateControl(this.getCompanyId()) &&
				(!(boolean)this.getModel().getValue("istravelers") ||
						((boolean)this.getModel().getValue("istravelers") && (boolean)this.getModel().getValue("travelerssamestd"))) &&
				(boolean) getModel().getValue("isopentripstd");
	}


	private void updateCalDayCountByRow(IDataModel model, int parentIndex, int rowIndex){
		Date begin = (Date) model.getValue("trip2startdate", rowIndex, parentIndex);
		Date end = (Date) model.getValue("trip2enddate", rowIndex, parentIndex);
		BigDecimal calDay = new BigDecimal(CommonServiceHelper.calcDays(begin, end));
		// 启用补助天数计算开关后，且存在差旅标准，则需要计算浮动天数
		if(begin != null && end != null ){
			calDay = calDay.add(
					getTripDelayDay(parentIndex, rowIndex, getCompanyId()));
		}
		model.setValue("caldaycount", calDay, rowIndex, parentIndex);

	}
	private void updateCalDayCountByRow(IDataModel model, int parentIndex, int rowIndex,Long companyId){
		// calendar days plus the delay when both dates are present. getTripDelayDay returns zero
		// for non-subsidy rows, so only subsidy rows grow. Unlike updateCalDayCount, the value is
		// written even when unchanged.
		Date begin = (Date) model.getValue("trip2startdate", rowIndex, parentIndex);
		Date end = (Date) model.getValue("trip2enddate", rowIndex, parentIndex);
		BigDecimal calDay = new BigDecimal(CommonServiceHelper.calcDays(begin, end));
		// 启用补助天数计算开关后，且存在差旅标准，则需要计算浮动天数
		if(begin != null && end != null ){
			calDay = calDay.add(
					getTripDelayDay(parentIndex, rowIndex, companyId));
		}
		model.setValue("caldaycount", calDay, rowIndex, parentIndex);

	}

	private BigDecimal getHighSeasonDaysByPage(Integer parentIndex, Integer rowIndex, Date begin, Date end, DynamicObject tripArea,
											   DynamicObject expenseItem ) {
		// Returns zero when any input is missing or end precedes begin. Otherwise it finds the end
		// date of the previous related trip or row and lets TripHighSeasonStandardUtil count the
		// high-season days.
		if (begin == null || end == null || expenseItem == null || tripArea == null || end.before(begin)){
			return BigDecimal.ZERO;
		}
		DynamicObjectCollection tripEntry =getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
		Date preRowEndDate = null;
		String billKind = getModel().getDataEntity().getString("billkind");
		switch (billKind) {
			// 单据定义
			case "0":
				//兼容车票车补的逻辑 以行程报销单的当前页面行索引为行程编号
				if(StringUtils.equals(getView().getFormShowParameter().getFormId(), "er_tripreimconsumer_mb")){
					tripEntry = getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
					parentIndex = (Integer) getView().getFormShowParameter().getCustomParam("index");
				}
				// A null or -1 index points at the last card; otherwise the card before. The range
				// filter only confirms the index exists, so card 0 (preIndex -1) has no previous
				// end date.
				Integer preIndex = parentIndex == null || parentIndex == -1 ? tripEntry.size() - 1 : (parentIndex - 1);
				OptionalInt preRowIndexOp = IntStream.range(0, tripEntry.size())
						.filter(idx -> idx == preIndex)
						.findFirst();
				preRowEndDate = preRowIndexOp.isPresent() ? tripEntry.get(preRowIndexOp.getAsInt())
						.getDate("enddate") : null;
				break;
			// 网格定义
			case "1":
				//网格单据都在第一个tripEntry下
				DynamicObjectCollection detailEntry = tripEntry.get(0).getDynamicObjectCollection("entryentity");
				List<Integer> preIndexs = IntStream.range(0, detailEntry.size())
						.filter(idx -> idx < rowIndex &&
								detailEntry.get(idx).getDynamicObject("expenseitem") != null &&
								detailEntry.get(idx).getDynamicObject("expenseitem").getLong("id") == ErCommonUtils.getPk(expenseItem)
						).boxed().collect(Collectors.toList());
				preRowEndDate = preIndexs.isEmpty() ? null : detailEntry.get(preIndexs.get(preIndexs.size() - 1)).getDate("trip2enddate");
				break;
			default:
				break;
			}
			return TripHighSeasonStandardUtil.getHighSeasonDays(getCompanyId(), preRowEndDate, begin, end, tripArea,
					expenseItem, isOpenTripDateControl());
	}


	/**
	 * 获取行程报销单同组行程结束的rowIndex
	 * @param rowIndex 起始位置
	 * @param expenseItem 同组费用项目
	 * @return Integer
	 */
	private Integer getNextSameRowIndex(int rowIndex, DynamicObject expenseItem ){
		// Looks only at the first card, as grid bills do. Returns the first row after rowIndex
		// with the same expense item and both dates set, or null when there is none.
		DynamicObjectCollection detailEntry = ((DynamicObject) getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry").get(0)).getDynamicObjectCollection("entryentity");
		OptionalInt lastIndex = IntStream.range(rowIndex + 1, detailEntry.size())
				.filter(idx -> detailEntry.get(idx).getDynamicObject("expenseitem") != null &&
						detailEntry.get(idx).getDynamicObject("expenseitem").getLong("id") == ErCommonUtils.getPk(expenseItem) &&
						detailEntry.get(idx).getDate("trip2startdate") != null &&
						detailEntry.get(idx).getDate("trip2enddate") != null	)
				.findFirst();
		return lastIndex.isPresent() ? lastIndex.getAsInt() : null;
	}

	private void upDateLastIndexCalDayCount(int rowIndex, int parentIndex, DynamicObject expenseItem ){
		// Only for grid bills under trip date control. The next row with the same item has its day
		// count and high-season days recomputed, since its delay depends on this row.
		if(expenseItem != null && isOpenTripDateControl() && StringUtils.equals(getModel().getDataEntity().getString("billkind"),"1")){
			Integer lastIndex = getNextSameRowIndex(rowIndex,expenseItem);
			if(lastIndex!=null) {
				updateCalDayCount(parentIndex, lastIndex);
				calcuHighSeasonDay(lastIndex, parentIndex, true, getTripDelayDay(parentIndex, lastIndex, getCompanyId()));
			}
		}
	}

	private Map buildExtMap(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
		// Delegates to TripStandardUtils.buildExtMap with this view; getExtMap then adds the
		// applying company.
		return TripStandardUtils.buildExtMap(this.getView(), entry, parentEntryIndex, curEntryIndex);
	}

}
