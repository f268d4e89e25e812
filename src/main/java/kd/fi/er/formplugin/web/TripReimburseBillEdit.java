/*
 * Drives the edit form of a trip reimbursement bill, whose expense rows sit nested under trip
 * rows. It reacts to load and bind events, field changes, row adds and deletes, button clicks and
 * dialog callbacks, and through shared helper utilities it recomputes amounts, currencies, labels
 * and panel visibility. Loading runs afterLoadData and then afterBindData; these set derived
 * header defaults without marking the bill changed and copy trip-level cost data down to the
 * expense rows. Many steps first read the current trip row index and pass it as the parent index
 * for expense fields. State carried between events lives in the inherited flag field, its page
 * cache copy "flag", and loanClearFlag.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.businessutil.PrintUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.UnRepaymentAmountUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang.StringUtils;

/**
 * Also registers as a hyperlink listener, so that hyperlinks in the withholding entry's cells are
 * routed to hyperLinkClick.
 */
public class TripReimburseBillEdit extends TripBaseBillEdit implements UploadListener, HyperLinkClickListener {

	private static Log logger = LogFactory.getLog(TripReimburseBillEdit.class);

	/**
	 * Control keys for the add and update expense buttons. registerListener binds click listeners
	 * to them and click() switches on them.
	 */
	public static final String ADD_EXPENSE = "addexpense";

	public static final String UPDATE_EXPENSE = "updateexpense";

	public static final String EXPENSE_ENTRY_FLEX = "expenseentryflex";

	/**
	 * The tips card and the tips label both reuse the update-expense button's click.
	 */
	public static final String TRIPITEM_TIPS_CARD = "tripitemtipscard";

	public static final String TRIPITEM_TIPS_LABEL = "trip_expense_tips";

	/**
	 * Cleared whenever trip or expense rows are deleted.
	 */
	private boolean loanClearFlag = true;

	/**
	 * Statuses E through I. For a bill in one of these statuses, entryRowClick resets the
	 * data-changed mark and returns before redrawing the expense grid.
	 */
	private static String[] afterApproveStatus = new String[] { ErBillStatusEnum.E.toString(), ErBillStatusEnum.F.toString(), ErBillStatusEnum.G.toString(), ErBillStatusEnum.H.toString(), ErBillStatusEnum.I.toString() };

	private static String[] orderType = new String[]{"er_planebill","er_trainbill","er_vehiclebill", "er_hotelbill"};

	/**
	 * Maps each trip reimbursement form id to the entry mode it serves. preOpenForm compares this
	 * mode with the mode configured for the current user. Any form id missing from the map yields
	 * null and is never cancelled.
	 */
	private static final Map<String, String> tripReimTypeByFormId = new HashMap<>(16);

	static {
		// 定义不同表单对应的差旅报销模式
		tripReimTypeByFormId.put("er_tripreimbursebill", "card");
		tripReimTypeByFormId.put("er_tripreimbill_grid", "grid");
	}

	@Override
	@SdkDeprecated
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on these four keys reach click(). The two tips keys forward to the update-expense
		// button.
		addClickListeners(new String[] { ADD_EXPENSE, UPDATE_EXPENSE, TRIPITEM_TIPS_CARD, TRIPITEM_TIPS_LABEL });
		BasedataEdit entrycurrencyF7 = (BasedataEdit) this.getControl("entrycurrency");
		if(entrycurrencyF7!=null){
			// Forces single-select before the currency list opens, so the picker returns exactly
			// one currency row.
			entrycurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
				ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// 币别单选
				formShowParameter.setMultiSelect(Boolean.FALSE);
			});
		}
		/*报销多币别，币别为单选 */
		BasedataEdit accountcurrencyF7 = (BasedataEdit) this.getControl("accountcurrency");
		accountcurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// 币别单选
			formShowParameter.setMultiSelect(Boolean.FALSE);
		});

		BasedataEdit costDeptF7 = (BasedataEdit) this.getControl("costdept");
		costDeptF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// 部门单选
			formShowParameter.setMultiSelect(Boolean.FALSE);
		});


		// Row clicks on the account entry reach entryRowClick. It sets flag when the focused field
		// is the currency, the rate or the received amount.
		EntryGrid accountentry = this.getControl("accountentry");
		accountentry.addRowClickListener(this);

		// The entity name of this bill is passed to the expense item picker listener, along with
		// the key of the trip-level cost department field.
		String number = getModel().getDataEntityType().getName();
		BasedataEdit entryexpenseitemF7 = this.getControl("entrytravelexpenseitem");
		if(null != entryexpenseitemF7){
			entryexpenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));
		}
		// Only layouts that contain a withholding grid get the hyperlink listener.
		AbstractGrid whEntry = this.getControl("withholdingentry");
		if (whEntry != null) {
			whEntry.addHyperClickListener(this);
		}

		BasedataEdit mulseatgradeF7 = this.getControl("mulseatgrade");
		mulseatgradeF7.addBeforeF7SelectListener(evt -> {
			// 获取单据差旅费用项目
			DynamicObject expenseitem = (DynamicObject)getModel().getValue("expenseitem");
			if (expenseitem != null) {
				String attribute = expenseitem.getString("attribute");
				// 仅当"费用项目属性"存在，查询出er_vehicle基础数据，等于1条时才做进一步过滤
				if (StringUtils.isNotEmpty(attribute)) {
					// Looks up er_vehicle rows whose number equals the expense item's attribute.
					// The nodeId parameter is set only when exactly one row matches. Zero or
					// several matches leave the seat grade list without that parameter.
					DynamicObjectCollection er_vehicles = QueryServiceHelper.query("er_vehicle", "id", new QFilter[] { new QFilter("number", "=", attribute) });
					if (er_vehicles.size() == 1) {
						ListShowParameter lsp = ((ListShowParameter)evt.getFormShowParameter());
						lsp.setCustomParam("nodeId", er_vehicles.get(0).getString("id"));
					}
				}
			}
		});
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		// A new expense row belongs to the current trip row, so only that trip's expense rows are
		// renumbered. A new account row has its payee currency forced by the inherited helper.
		switch (entryName) {
			case "entryentity":// 刷新当前行程下费用明细的行序号
				int curTripIndex = model.getEntryCurrentRowIndex("tripentry");
				CoreBaseBillServiceHelper.refreshEntryRowSeq(this.getModel(), false,  curTripIndex);
				break;
			case "accountentry":
				forceAccountCurrencyChane(this.getView(), e);
				break;
			default:
				break;
		}
	}

	@Override
	@SdkDeprecated
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Fills a default pay mode into account rows that lack one before the view binds.
		initAccountEntryInfo();
		IDataModel model = this.getModel();
		String billStatus = (String) model.getValue("billstatus");
		// Statuses A and D keep the fixed row panel visible and every other status hides it.
		// afterBindData applies the same rule again.
		if (ErBillStatusEnum.A.toString().equalsIgnoreCase(billStatus) || ErBillStatusEnum.D.toString().equalsIgnoreCase(billStatus)) {
		} else {
			this.getView().setVisible(false, new String[]{"cardentryfixrowap1"});
		}
		CommonServiceHelper.getDeductibleTaxShowType(model, this.getView());
	}


	@Override
	@SdkDeprecated
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		logger.info("tripreimbursebilledit-afterBindData start");
		CommonServiceHelper.getDeductibleTaxShowType(getModel(), getView());
		IDataModel model = this.getModel();
		// 控制发票分录的显示
		PublicBillUtil.showInvoiceEntry(this.getView());
		// 无冲借款分录时折叠冲借款面板
		Container advconap1 = (Container) this.getControl("advconap1");
		Boolean isloan = (Boolean) model.getValue("isloan");
		// Acts only when isloan is true. In that case the loan panel collapses when there are no
		// loan clearing rows and expands otherwise.
		if (advconap1 != null && isloan) {
			int entryRowCount = this.getModel().getEntryRowCount("clearloanentry");
			if (entryRowCount <= 0) {
				advconap1.setCollapse(true);
			}else {
				advconap1.setCollapse(false);
			}
		}
		// The withholding panel is collapsed exactly when the withholding entry has no rows.
		Container withholdingentry = (Container) this.getControl("whadvconap");
		if (withholdingentry != null) {
			if (this.getModel().getEntryRowCount("withholdingentry") == 0) {
				withholdingentry.setCollapse(Boolean.TRUE);
			}else {
				withholdingentry.setCollapse(Boolean.FALSE);
			}
		}

		IFormView view = this.getView();
		String billStatus = (String) model.getValue("billstatus");
		DynamicObject company = (DynamicObject) model.getValue("company");
		// When no company is set, show type stays 1. Because of that, cost department and cost
		// company become mandatory further down for statuses A and D.
		int showType = 1;
		if (null != company) {
			showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
			// The values written from here to setDataChanged(false) are derived on every open.
			// Resetting the mark afterwards means that opening a bill does not leave it marked as
			// changed.
			model.getDataChanged();
			model.setValue("expensesassumeshowtypes", String.valueOf(showType));
			this.getView().updateView("expensesassumeshowtypes");
			String trippartneraccstdtype = (String) ErCommonUtils.getEMParameter(company.getLong("id"), "trippartneraccstd");
			// A blank company parameter falls back to "max" for trippartneraccstdtype.
			trippartneraccstdtype = StringUtils.isEmpty(trippartneraccstdtype)?"max":trippartneraccstdtype;
			model.setValue("trippartneraccstdtype",trippartneraccstdtype);
			model.setDataChanged(false);
		}

		if (ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus)) {
			// 单据状态为暂存或者已驳回时
			DynamicObject targetBill = model.getDataEntity();
			// When there is no company, id 0 is passed to the source-bill check.
			Long companyId = (null == company) ? Long.valueOf(0L) : (Long)company.getPkValue();
			boolean alterFlag = CoreBaseBillServiceHelper.isEnableAlterCostOrgInfoFromSrcBill(companyId, targetBill);
			model.getDataChanged();
			// enablealtercostbear is set from the helper's result for this company and bill, again
			// without leaving the bill marked as changed.
			model.setValue("enablealtercostbear", alterFlag);
			model.setDataChanged(false);
			if (showType == 1) {
				BasedataEdit costdept = (BasedataEdit) this.getControl("costdept");
				costdept.setMustInput(true);
				BasedataEdit costcompany = (BasedataEdit) this.getControl("costcompany");
				costcompany.setMustInput(true);
			}

			DynamicObjectCollection tripEntrys = model.getEntryEntity("tripentry");
			// The add-expense area is shown only when at least one trip row exists, because every
			// expense row hangs under a trip.
			boolean hideExpenseAdd = tripEntrys == null || tripEntrys.size() == 0;
			this.getView().setVisible(!hideExpenseAdd, new String[] { "expenseentryflex" });
			this.getView().setVisible(true, new String[] { "cardentryfixrowap3" });
			this.getView().setVisible(true, new String[] { "cardentryfixrowap1" });
		} else {
			view.setVisible(false, new String[] { "cardentryfixrowap1" });
		}

		int tripentryrows = this.getModel().getEntryRowCount("tripentry");
		EntryGrid tripentry = (EntryGrid) this.getControl("tripentry");
		// Selecting the first trip row makes it current. The row index read below, the sequence
		// refresh and the sum label all then refer to that row.
		if (tripentryrows > 0) {
			tripentry.selectRows(0);
		}
		initInvoiceExt();
		// 设置交通工具默认值
		CoreBaseBillServiceHelper.setValueVhc(model);
		// 更新冲销申请分录的关联数量
		updateRelateCount();
		// Read after the selection above, so for a bill with trips this is normally row 0.
		int currentTripIndex = this.getView().getModel().getEntryCurrentRowIndex("tripentry");
		// 刷新费用明细行序号
		CoreBaseBillServiceHelper.refreshEntryRowSeq(model, true, currentTripIndex);
		//刷新差旅人数
		CoreBaseBillServiceHelper.refreshTrip2TravelersCount(model);
		//差旅报销费用明细字段默认值
		TripReimburseServiceHelper.handleExpenseFieldDefaultValue(model);
		//行程合计信息
		CalculateTripSumUtil.setTripSumLabel(getView(), currentTripIndex);
		PayeeServiceHelper.viewStorageLimits(getView());
		// 下推生成且存在预提分录时，刷新冲销信息
		if (model.getDataEntity().getDataEntityState().isPushChanged()) {
			if (model.getEntryRowCount("withholdingentry") > 0) {
				String loanType = (String)model.getValue("loanchecktype");
				AmountChangeUtil.loanClearEntryChange(this.getView(), this.getModel(), loanType);
			}
		}
		/*设置发票币别默认值*/
		Object applyId = model.getValue("sourcebillid");
		int invoiceCount = model.getEntryRowCount("invoiceentry");
		// Invoice currency defaults apply only to bills that carry a non-blank sourcebillid and at
		// least one invoice row.
		if (null != applyId && StringUtils.isNotBlank(applyId.toString()) && invoiceCount > 0) {
			Long invoiceEntryCurrency = KingdeeInvoiceCloudConfig.getInvoiceCurrency(this.getModel().getDataEntity());
			for (int rowIndex = 0; rowIndex < invoiceCount; rowIndex++) {
				Object oldValue = model.getValue("invoicecurrency", rowIndex);
				// An empty invoice currency receives the currency from the invoice cloud config. A
				// filled one whose total is missing or zero is first cleared with normal change
				// handling and then restored between beginInit and endInit, so only the clearing
				// step reaches the change handlers.
				if (null == oldValue) {
					this.getModel().setValue("invoicecurrency", invoiceEntryCurrency, rowIndex);
				} else {
					Object currTotalAmount = model.getValue("currtotalamount", rowIndex);
					if (null == currTotalAmount || BigDecimal.ZERO.compareTo((BigDecimal) currTotalAmount) == 0) {
						model.setValue("invoicecurrency", null, rowIndex);
						model.beginInit();
						model.setValue("invoicecurrency", oldValue, rowIndex);
						model.endInit();
					}
				}
			}
		}
		//设置差旅报销费用明细行额度控制部门的值
		if (Arrays.asList("A", "D", "B", "C").contains(billStatus)) {
			for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
				DynamicObject trip = model.getEntryRowEntity("tripentry", i);
				DynamicObject tripEntryCostdept = trip.getDynamicObject("entrycostdept");
				DynamicObject tripEntryExpenseitem = trip.getDynamicObject("tripexpenseitem");
				Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, model);
				trip.getDynamicObjectCollection("entryentity").forEach(v -> {
					v.set("travelquotactldept_id", quotaCtrlDeptId);
				});
			}
		}
		logger.info("tripreimbursebilledit-afterBindData end");
	}



	private void initInvoiceExt() {
		// Delegates to the inherited setInvoicenoExt for this view.
		setInvoicenoExt(this.getView());
	}

	@Override
	@SdkDeprecated
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		IDataModel model = this.getModel();
		String entryName = e.getEntryProp().getName();
		switch (entryName) {
			case "entryentity":
				// 更新行程明细金额
				TripReimburseServiceHelper.updateTripEntryAmount(model);
				// Trip currencies are recounted after the amounts are updated, so the account
				// currency reflects the rows that remain.
				refreshAccCurrency(this.getModel(), getTripEntryCurrencyCount());

				this.loanClearFlag = false;
				// 更新当前行的序号
				int currentTripIndex = model.getEntryCurrentRowIndex("tripentry");
				CoreBaseBillServiceHelper.refreshEntryRowSeq(model, false, currentTripIndex);
				// Trip sums are recomputed over the full data entity before the label for the
				// current trip row is refreshed.
				CalculateTripSumUtil.calculate(this.getModel().getDataEntity(true), this.getView());

				CalculateTripSumUtil.setTripSumLabel(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			case "tripentry":
				// The header amount is re-summed from tripamount over the remaining trip rows.
				refreshTotalAmount("tripentry", "tripamount", "amount");
				refreshAccCurrency(this.getModel(), getTripEntryCurrencyCount());
				loanClearFlag = false;
				int tripEntrySize = model.getEntryRowCount("tripentry");
				if(tripEntrySize ==0) {
					this.getView().setVisible(false, new String[] { "expenseentryflex" });
				}

				DynamicObjectCollection tripEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
				// Sums tripamount and tripappamount over the remaining trips. With no trips left,
				// orElse yields zero for both, so the label shows 0 and 0.
				BigDecimal tripAmounts = tripEntries.stream().map(entry -> entry.getBigDecimal("tripamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				BigDecimal tripAppAmounts = tripEntries.stream().map(entry -> entry.getBigDecimal("tripappamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				refreshTripAmountLabel(tripAmounts, tripAppAmounts);
				// Once the last trip is gone, iscurrency becomes editable again.
				if (tripEntries.isEmpty()) {
					this.getView().setEnable(true, new String[]{"iscurrency"});
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		IDataModel model = getModel();
		String entryName = e.getEntryProp().getName();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String formId = formShowParameter.getFormId();
		// Runs before the rows leave the model, so the invoice cleanup can still read the rows
		// being deleted by their indexes.
		int[] rowIndexs = e.getRowIndexs();
		switch (entryName) {
			case "tripentry":
			case "entryentity":
				// 删除行关联的差旅发票
				deteleTravelInvoiceByDetail(this.getView(), entryName, rowIndexs);
				break;
			case "writeoffapply":
				// The page cache entry allowdeleteinvoice is set to "true" before the write-off
				// apply helper runs for the deleted rows.
				this.getView().getPageCache().put("allowdeleteinvoice", "true");
				CommonServiceHelper.tripReimburseDelWriteOffApply(model, this.getView(), rowIndexs);
			default:
				break;
		}
	}


	@Override
	@SdkDeprecated
	public void click(EventObject e) {
		super.click(e);
		String key = ((Control) e.getSource()).getKey();
		IDataModel model = this.getModel();
		DynamicObject company = (DynamicObject) getModel().getValue("company");
		switch (key) {
			case ADD_EXPENSE:
				// Opens the expense item chooser as a floating form. The chooser receives the
				// bill's formid and, when a company is set, the company id. Without a company the
				// code only logs, and the chooser gets no company id.
				FormModel formModel = new FormModel("er_chooseexpenseitem", ResManager.loadKDString("费用项目", "TripReimburseBillEdit_0", "fi-er-formplugin", new Object[0]), "1", true);
				formModel.setShowType(ShowType.Floating);
				formModel.setTargetKey(ADD_EXPENSE);
				Map<String, Object> customParam = new HashMap();
				customParam.put("formid", model.getValue("formid"));
				if (null == company) {
					logger.info(">>>>>申请人公司异常了哦");
				} else {
					customParam.put("companyid", (Long) company.getLong("id"));
				}
				formModel.setCustomParam(customParam);
				ShowPageUtils.showPage(formModel, this);
				break;
			case UPDATE_EXPENSE:
				// A single-select expense item list. Its close callback, with action id
				// er_tripexpenseitem, writes the first selected item into the current expense row.
				ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("er_tripexpenseitem", false);
				List<QFilter> listQF = Lists.newArrayList();
				if (null == company) {
					logger.info(">>>>>申请人公司异常了哦");
				}else {
					// The company base-data filter is added only when a company exists. Otherwise
					// the list starts with no company filter.
					QFilter bdFilter =BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", (Long) company.getPkValue());
					listQF.add(bdFilter);
				}
				listShowParameter.setListFilterParameter(new ListFilterParameter(listQF, (String) null));
				listShowParameter.setShowUsed(true);
				listShowParameter.setShowApproved(true);
				// The data permission filters for used and approved items are appended to the
				// company filter, so both sets of conditions apply to the list.
				List<QFilter> buildDataPermissionFilter = FilterUtil.buildDataPermissionFilter("er_tripexpenseitem", listShowParameter.isShowUsed(), listShowParameter.isShowApproved());
				listShowParameter.getListFilterParameter().getQFilters().addAll(buildDataPermissionFilter);
				listShowParameter.setHasRight(true);
				listShowParameter.setCloseCallBack(new CloseCallBack(this, "er_tripexpenseitem"));
				this.getView().showForm(listShowParameter);
				break;
			case TRIPITEM_TIPS_CARD:
			case TRIPITEM_TIPS_LABEL:
				// Both tips controls trigger the update-expense button's click instead of opening
				// the list themselves.
				Button updateExpense = this.getControl(UPDATE_EXPENSE);
				updateExpense.click();
				break;
		}
	}

	@Override
	@SdkDeprecated
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change-set entry is used. rowIndex and parentIndex locate the changed
		// cell; for expense fields parentIndex is the trip row.
		Object propValue = valueSet[0].getNewValue();
		Object oldPropValue = valueSet[0].getOldValue();
		int rowIndex = valueSet[0].getRowIndex();
		int parentIndex = valueSet[0].getParentRowIndex();
		// flag is reloaded from the page cache entry that entryRowClick writes. It therefore
		// reflects the account-entry click that came before this change.
		if (null != this.pageCache && null != this.pageCache.get("flag")) {
			this.flag = Boolean.parseBoolean(this.pageCache.get("flag"));
		}
		IDataModel model = this.getModel();
		valueSet[0].getOldValue();

		String loanType = (String)model.getValue("loanchecktype");
		// An empty loan check type is filled from the company's parameter and saved on the bill,
		// so the whbursed cases below have a value to compare. With no company the field stays
		// empty.
		if (org.apache.commons.lang3.StringUtils.isEmpty(loanType)) {
			Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
			if (companyId != null) {
				loanType = (String) ErCommonUtils.getLoanCheckType(companyId);
				this.getModel().setValue("loanchecktype", loanType);
			}

		}
		switch (propName) {
			case "applier":
				// Changing the applier removes all loan clearing and withholding rows. The pay
				// amount is refreshed only when clearing rows were actually removed.
				if (this.getModel().getEntryRowCount("clearloanentry") > 0) {
					model.deleteEntryData("clearloanentry");
					AmountChangeUtil.refreshPayAmount(this.getView(),this.getModel(), (String)this.getModel().getValue("loanchecktype"));
				}
				if (this.getModel().getEntryRowCount("withholdingentry") > 0) {
					this.getModel().deleteEntryData("withholdingentry");
				}
				break;
			case "iscurrency":
				entryCurrencyChange((Boolean) propValue);
				break;
			case "offset":
				// offsetChange runs first, so the trip's offset_trip already reflects its expense
				// rows when the invoice offset and in/out amounts are recalculated.
				offsetChange(valueSet);
				// 当期抵扣，抵扣税额更新
				OffsetUtils.setInvoiceOffset((Boolean) propValue, this.getModel().getDataEntity(true), rowIndex, parentIndex, this.getModel(), this.getView());
				AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.All);
				break;
			case "deductibletax":
				BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex, parentIndex);
				// A deductible tax that fails the check against the row's tax amount is reverted
				// to the old value, and this handler stops there. The revert is an ordinary
				// setValue, so it raises its own change event.
				if (!OffsetUtils.checkDeductibletax(taxAmount, (BigDecimal) propValue)) {
					this.getModel().setValue("deductibletax", oldPropValue, rowIndex, parentIndex);//可抵扣税额还原
					return;
				}
				// 更新企业用票、转出发票的金额
				AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.DEDUCTIBLE_TAX);
				break;
			case "itemreasonfortransferout":
				// 转出原因变更
				OffsetUtils.updateInvoiceOutReason(valueSet[0].getRowIndex(), parentIndex, (String) valueSet[0].getNewValue(), this.getView());
				break;
			case "itemnodeductionreason":
				// 不抵扣原因变更
				OffsetUtils.updateInvoiceNoDeductionReason(valueSet[0].getRowIndex(), parentIndex, (String) valueSet[0].getNewValue(), this.getView());
				break;
			case "iteminoutamount":
				// 重新刷新发票的抵账和转出金额
				InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
				break;
			case "company":
			    DynamicObject company = (DynamicObject)model.getValue("company");
			    Long companyId = ErCommonUtils.getPk(company);
				if (company != null) {
					int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
					model.setValue("expensesassumeshowtypes", String.valueOf(showType));
					
					// Cost department and cost company become mandatory only for show type 1.
					// Other show types leave the existing setting unchanged.
					if (showType == 1) {
						BasedataEdit costdept = (BasedataEdit) this.getControl("costdept");
						costdept.setMustInput(true);
						BasedataEdit costcompany = (BasedataEdit) this.getControl("costcompany");
						costcompany.setMustInput(true);
					}
					// 公司变更时，删除不属于新公司的行程明细
					delTripItemByCompanyChange(model, valueSet, company, parentIndex);
				}
				// 带出是否在行程明细显示多币种
				boolean iscurrencyshowintripentry = !DailyBillServiceHelper.isNewTripReim(getModel()) && companyId != null && SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);
				model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);
				//删除冲借款分录数据
				model.deleteEntryData("clearloanentry");
				AmountChangeUtil.refreshPayAmount(this.getView(),this.getModel(), (String)this.getModel().getValue("loanchecktype"));
				break;
			case "org":
				//删除冲借款分录
				Long companyId1 = ErCommonUtils.getPk(this.getModel().getValue("company"));
				String  range = SystemParamterUtil.getLoanDrawRange(companyId1);
				// 借款领用范围为"2"时才删除冲借款分录
				if (StringUtils.equals(range,"2")){
					// The pay amount is refreshed only when clearing rows were actually removed.
					if (this.getModel().getEntryRowCount("clearloanentry") > 0) {
						model.deleteEntryData("clearloanentry");
						AmountChangeUtil.refreshPayAmount(this.getView(),this.getModel(), (String)this.getModel().getValue("loanchecktype"));
					}
				}
				break;
			case "vehicles":
				// Refreshes the entries related to the chosen vehicles for this row, then
				// reapplies the vehicle defaults to the whole model.
				CoreBaseBillServiceHelper.refreshVehicleRelateEntry(model, (String) propValue, rowIndex);
				CoreBaseBillServiceHelper.setValueVhc(model);
				break;
			case "tripexpenseitem":
		    case "headexpenseitem":
			    //费用项目变更且说明为空时自动填写说明
		        Object description = this.getModel().getValue("description");
		        logger.info("come in there 1 , description : " + description);
		        // The description is filled automatically only when it is null or empty. Text the
		        // user has written is kept.
		        if (description != null && !((String)description).isEmpty()) {
		        	break;
				}
		        logger.info("come in there one , description : " + description);
		        ErTripReimAutoWriteDescription.setDiscription(this.getView());
		        break;
			case "curprice":
				// parentIndex names the trip whose no-tax application amount is recomputed. The
				// label afterwards shows the currently selected trip, which may be a different
				// row.
				CalculateTripSumUtil.calculateAppnotaxamount(getView(), parentIndex);
				CalculateTripSumUtil.setLabelTripappnottaxamount(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			case "tripdeductibletax":
				CalculateTripSumUtil.setLabelTripdeductibletax(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			case "entryappamount":
				CalculateTripSumUtil.calculate(this.getModel().getDataEntity(true), this.getView());
				CalculateTripSumUtil.setTripSumLabel(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			case "invoiceno_ext":
				// Copies the extension invoice number into invoiceno_entry at the same row and
				// parent position.
				model.setValue("invoiceno_entry", valueSet[0].getNewValue(), rowIndex, parentIndex);
				break;
			case "costcompany":
				//成本承担公司改变，影响发票的显示
				PublicBillUtil.showInvoiceEntry(this.getView());
				break;
			case "automapinvoice":// 是否自动关联发票
				PublicBillUtil.showInvoiceEntry(this.getView());
				InvoiceUtils.toggleAutoMapInvoice(this.getView(), (Boolean) propValue);
				break;
			case "whbursedamount": // 可报销原币金额
				// Only loan check type "1" derives the local amount from the original amount. Type
				// "2" works the other way in the next case, so under each type one side is edited
				// and the other follows.
				if(loanType.equals("1")) {
					// When the withholding currency is not used by any expense row, the validator
					// zeroes both amounts and this handler stops.
					if (!updateWoApplyValidator(model, "whcurrency", "whbursedamount", "whbursedcurramount", rowIndex)) {
						return;
					}
					BigDecimal whbursedamount = (BigDecimal) propValue;
					BigDecimal orgiwhbalanceamount = (BigDecimal) model.getValue("orgiwhbalanceamount", rowIndex);
					BigDecimal whbalanceamount = (BigDecimal)  model.getValue("whbalanceamount",rowIndex);
					// Reimbursing exactly the original balance copies the stored local balance, so
					// no rate rounding is applied.
					if (whbursedamount.compareTo(orgiwhbalanceamount) == 0) {
						this.getModel().setValue("whbursedcurramount", whbalanceamount, rowIndex);
						break;
					}
					int precision = AmountUtils.getCurrencyPrecision(model, "currency");
					String whquotetype = (String)model.getValue("whquotetype", rowIndex);
					BigDecimal whexchangerate = (BigDecimal)model.getValue("whexchangerate", rowIndex);
					// Precision comes from the header currency. For example, with quote type "0",
					// rate 7.1234, amount 100 and precision 2, the result is 100 × 7.1234 =
					// 712.34. Any other quote type divides instead: 100 / 7.1234 = 14.04.
					BigDecimal whbursedcurramount = StringUtils.equals("0", whquotetype) ?  whbursedamount.multiply(whexchangerate).setScale(precision, RoundingMode.HALF_UP) : whbursedamount.divide(whexchangerate, precision, RoundingMode.HALF_UP);
					this.getModel().setValue("whbursedcurramount",whbursedcurramount,rowIndex);
				}
				break;
			case "whbursedcurramount":
				if(loanType.equals("2")) {
					BigDecimal whbalanceamount = (BigDecimal)model.getValue("whbalanceamount",rowIndex);
					BigDecimal orgiwhbalanceamount = (BigDecimal) model.getValue("orgiwhbalanceamount", rowIndex);
					BigDecimal whbursedcurramount = (BigDecimal) propValue;
					// Reimbursing exactly the full local balance maps back to the stored original
					// balance without conversion.
					if (whbursedcurramount.compareTo(whbalanceamount) == 0) {
						this.getModel().setValue("whbursedamount", orgiwhbalanceamount, rowIndex);
						break;
					}
					String whquotetype = (String)getModel().getValue("whquotetype", rowIndex);
					BigDecimal whexchangerate = (BigDecimal)model.getValue("whexchangerate", rowIndex);
					DynamicObject accCurrency = (DynamicObject)model.getValue("whcurrency", rowIndex);
					int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(accCurrency));
					// Precision comes from whcurrency on the edited row. For example, with quote type "0",
					// 712.34 / 7.1234 at precision 2 gives 100.00. Any other quote type multiplies
					// instead.
					BigDecimal whbursedamount = StringUtils.equals("0", whquotetype) ? whbursedcurramount.divide(whexchangerate, amountPrecision, RoundingMode.HALF_UP) : whbursedcurramount.multiply(whexchangerate).setScale(amountPrecision, RoundingMode.HALF_UP);
					model.setValue("whbursedamount",whbursedamount,rowIndex);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Sets offset_trip on the parent trip to true only when the trip has at least one expense row
	 * and every one of its rows is marked offset. For example, 3 of 3 marked gives true, while 2
	 * of 3 or a trip with no rows gives false. If there is no trip row at the parent index,
	 * nothing changes. The flag is written directly on the row object, so no change events fire.
	 */
	private void offsetChange(ChangeData[] valueSet) {
		// 费用明细全部勾选“是否用于抵扣”时，对应的行程明细也勾选“是否用于抵扣”
		// 行程明细行索引
		int parentRowIndex = valueSet[0].getParentRowIndex();
		DynamicObject tripentry = this.getModel().getEntryRowEntity("tripentry", parentRowIndex);
		if (tripentry != null) {
			DynamicObjectCollection dynamicObjectCollection = tripentry.getDynamicObjectCollection("entryentity");
			int offsetCount = 0;

			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				boolean offset = dynamicObject.getBoolean("offset");
				if (offset) {
					offsetCount = offsetCount + 1;
				}
			}
			tripentry.set("offset_trip", true);
			if (offsetCount != 0 && offsetCount == dynamicObjectCollection.size()) {
				tripentry.set("offset_trip", true);
			} else {
				tripentry.set("offset_trip", false);
			}
		}
	}


	/**
	 * Turning multi-currency off sets every trip row and every expense row under it to the header
	 * currency through the model, so change handling runs for each cell. Turning it on, or having
	 * no header currency, changes no currencies. After that, exchange rate locking is reapplied
	 * for the current account row. Finally the expense grid is redrawn and the rows selected
	 * before the redraw are selected again, with the first of them as the focus row.
	 */
	private void entryCurrencyChange(boolean propValue) {
		IDataModel model = this.getModel();
		model.getEntryRowCount("entryentity");
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		// 关闭多币种时，行程及费用明细的币别统一为本位币
		if(!propValue && null != currency){
			DynamicObjectCollection entryEntity = model.getEntryEntity("tripentry");
			for(int i=0 ;i < entryEntity.size() ; i++){
				model.setValue("tripcurrency", currency.getPkValue(), i);
				DynamicObjectCollection entry = ((DynamicObject)entryEntity.get(i)).getDynamicObjectCollection("entryentity");
				for(int j=0 ; j < entry.size(); j++){
					model.setValue("entrycurrency", currency.getPkValue(), j, i);
				}
			}
		}
		// 根据收款币别锁定汇率
		int rowIndex = model.getEntryCurrentRowIndex("accountentry");
		DynamicObject accountCurrency = (DynamicObject) model.getValue("accountcurrency",rowIndex);
		isLockAccexchangeByAccCurrency(rowIndex,accountCurrency);
		// 重新渲染出明细列
		EntryGrid control = (EntryGrid) getControl("entryentity");
		int[] selectRows = control.getSelectRows();
		this.getView().updateView("entryentity");
		if (selectRows.length > 0) {
			control.selectRows(selectRows,selectRows[0]);
		}
	}

	@Override
	@SdkDeprecated
	public void entryRowClick(RowClickEvent evt) {
		IDataModel model = this.getModel();
		super.entryRowClick(evt);
		EntryGrid source = (evt.getSource() instanceof EntryGrid) ? (EntryGrid) evt.getSource() : null;
		// When the event source is not an entry grid, the key is "" and none of the cases below
		// match.
		String key = (source == null) ? "" : source.getKey();
		if("tripentry".equals(key)){
			CalculateTripSumUtil.setTripSumLabel(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
		}
		String billStatus = (String) model.getValue("billstatus");
		if (isArrayContainsThisStr(billStatus, afterApproveStatus)) {
			model.setDataChanged(false);
			return;
		}
		switch (key) {
			case "tripentry":
				this.getView().updateView("entryentity");
				break;
			case "accountentry":
				// Focus on the currency, rate or received amount field sets flag and copies it
				// into the page cache, where propertyChanged reads it back.
				String focusField = (source == null) ? "" : source.getEntryState().getFocusField();
				switch (focusField) {
					case "accountcurrency":
					case "accexchangerate":
					case "orireceiveamount":
						this.flag = true;
						this.pageCache.put("flag", String.valueOf(this.flag));
						break;
				}
				break;
		}
	}

	@Override
	@SdkDeprecated
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		IDataModel model = getModel();
		int rowIndex = 0;
		Object returndate = e.getReturnData();
		// Both expense pickers end here. A list selection fills the current expense row, and a map
		// returned by the chooser creates a new expense row. Any other return data, including
		// null, ends processing.
		if ("er_tripexpenseitem".equals(actionId) || "er_chooseexpenseitem".equals(actionId)) {
			Long tripexpenseId = 0L;
			//新增行程明细，费用弹框的回传处理。
			if (returndate instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection selectedRowColl = (ListSelectedRowCollection) returndate;
				// Only the first selected row is used.
				ListSelectedRow listSelectedRow = selectedRowColl.get(0);
				rowIndex = model.getEntryCurrentRowIndex("entryentity");
				tripexpenseId = (Long) listSelectedRow.getPrimaryKeyValue();
			} else if (returndate instanceof Map) {
				Map returnData = (Map) returndate;
				rowIndex = model.createNewEntryRow("entryentity");
				tripexpenseId = (Long)returnData.get("tripexpenseId");
			} else {
				return;
			}
			int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
			model.setValue("expenseitem", tripexpenseId, rowIndex, tripEntryIndex);
			// 当开启了多币种时，新增的费用明细行，币种自动带出行程明细的币种
			DynamicObject company = (DynamicObject) model.getValue("company");
			Long companyId = ErCommonUtils.getPk(company);
			boolean isCurrencyShowinTripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);
			// changeEntryCurrencyBusiness inspects the currency the row already has; the trip
			// currency is then written over it.
			if (isCurrencyShowinTripentry) {
				DynamicObject tripcurrency = (DynamicObject) model.getValue("tripcurrency", tripEntryIndex);
				changeEntryCurrencyBusiness(model, rowIndex, tripEntryIndex, tripcurrency);
				if (tripcurrency != null) {
					model.setValue("entrycurrency", tripcurrency.getPkValue(), rowIndex, tripEntryIndex);
				}
			} else if ("er_chooseexpenseitem".equals(actionId)) {
				model.setValue("entrycurrency", ErCommonUtils.getPk((model.getValue("currency"))), rowIndex, tripEntryIndex);
			}
			// 行程明细的公司，部门，日期，费用项目，起始地，目的地等带到费用明细
			model.beginInit();
			DynamicObject tripEntry = model.getEntryRowEntity("tripentry", tripEntryIndex);
			DynamicObject tripEntryCostcompany = tripEntry.getDynamicObject("entrycostcompany");
			DynamicObject tripEntryCostdept = tripEntry.getDynamicObject("entrycostdept");
			Date tripEntryHappendate = tripEntry.getDate("triphappendate");
			DynamicObject tripEntryExpenseitem = tripEntry.getDynamicObject("tripexpenseitem");
			DynamicObject tripFrom = tripEntry.getDynamicObject("from");
			DynamicObject tripTo = tripEntry.getDynamicObject("to");
			// 成本承担公司
			model.setValue("travelcostcompany", tripEntryCostcompany, rowIndex, tripEntryIndex);
			//部门
			model.setValue("travelcostdept", tripEntryCostdept, rowIndex, tripEntryIndex);
			//日期
			model.setValue("travelhappendate", tripEntryHappendate, rowIndex, tripEntryIndex);
			//费用项目
			model.setValue("travelexpenseitem", tripEntryExpenseitem, rowIndex, tripEntryIndex);
			// 额度控制部门(根据费用项目和部门带出)
			Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, model);
			// The quota control department is computed from the trip's expense item and cost
			// department, the same way afterBindData computes it.
			model.setValue("travelquotactldept", quotaDeptId, rowIndex, tripEntryIndex);
			//起始地
			model.setValue("trip2from", tripFrom, rowIndex, tripEntryIndex);
			//目的地
			model.setValue("trip2to", tripTo, rowIndex, tripEntryIndex);
			model.endInit();
		} else if (getTripEntryEditForm().equals(actionId)) {

			// Extensions registered under FI_ER_SUPERCLOSEDCALLBACK wrap the default handling.
			// execute starts as true and changes only if a before hook returns false.
			PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class,
					"FI_ER_SUPERCLOSEDCALLBACK", null);
			AtomicBoolean execute = new AtomicBoolean(true);
			pluginProxy.callReplace(superCallBack -> {
				execute.set(superCallBack.beforeClosedCallBack(TripReimburseBillEdit.class, getTripEntryEditForm(),
						true, new Object[]{this.getView(), returndate}));
				return null;
			});
			// The default refresh needs non-null return data. The after hook runs whether or not
			// the refresh ran.
			if(execute.get() && returndate != null){
				// 行程明细编辑页面关闭后回调父页面
				tripentryEditCloseCallBack(e, model);
			}
			pluginProxy.callReplace(superCallBack -> {
				superCallBack.afterClosedCallBack(TripReimburseBillEdit.class, getTripEntryEditForm(), true,
						new Object[]{this.getView(), returndate});
				return null;
			});
		}
	}

	/**
	 * 开启多币种且本位币与行程币别不同时，若费用明细币别与行程币别相同，则改为本位币
	 *
	 * @param model
	 * @param rowIndex
	 * @param tripEntryIndex
	 * @param tripcurrency
	 */
	private void changeEntryCurrencyBusiness(IDataModel model, int rowIndex, int tripEntryIndex,
			DynamicObject tripcurrency) {
		//单据开启了多币种
		boolean isCurModelcurrency = (boolean) model.getValue("iscurrency");
		// Acts only when the bill has multi-currency on, both currencies are present, and the
		// header and trip currencies differ. Ids are compared as strings. For example, with header
		// CNY and trip USD, a row already holding USD is switched to CNY without change events,
		// while a row holding EUR is left alone.
		if(isCurModelcurrency){
			DynamicObject currency = (DynamicObject)model.getValue("currency");
			if(currency==null||currency.getPkValue()==null||(tripcurrency==null||tripcurrency.getPkValue()==null)){
				return;
			}
			Object currencyPK = currency.getPkValue();
			Object tripCurrencyPk = tripcurrency.getPkValue();
			if(!StringUtils.equals(currencyPK.toString(), tripCurrencyPk.toString())){
				DynamicObject defaultEntryCurrency = (DynamicObject)model.getValue("entrycurrency",rowIndex,tripEntryIndex);
				if(defaultEntryCurrency!=null){
					Object defaultEntryCurrencyPK = defaultEntryCurrency.getPkValue();
					if(StringUtils.equals(defaultEntryCurrencyPK.toString(),tripCurrencyPk.toString())){
						model.beginInit();
						model.setValue("entrycurrency", currency.getPkValue(), rowIndex, tripEntryIndex);
						model.endInit();
					}
				}
			}
		}
	}

	/**
	 * 行程明细编辑页面关闭后的回调处理
	 * @param e
	 * @param model
	 */
	protected void tripentryEditCloseCallBack(ClosedCallBackEvent e, IDataModel model) {
		// 设置费用明细区域是否可见
		int tripentryRowCount = model.getEntryRowCount("tripentry");
		// The account currency is recounted only while trips remain.
		if (tripentryRowCount > 0) {
			this.getView().setVisible(true, new String[] {"expenseentryflex"});
			refreshAccCurrency(this.getModel(), getTripEntryCurrencyCount());
		} else {
			this.getView().setVisible(false, new String[] {"expenseentryflex"});
		}

		//新增行程后选中最后一行
		int tripentryrows = this.getModel().getEntryRowCount("tripentry");
		EntryGrid tripentry = (EntryGrid) this.getControl("tripentry");
		Map<String, Object> returnParam = (Map<String, Object>) e.getReturnData();
		if (returnParam != null && tripentryrows > 0) {
			// The last row is selected only when isUpdate is false. Otherwise the current
			// selection stays as it is.
			if (returnParam.get("isUpdate").equals(false)) {
				tripentry.selectRows(tripentryrows - 1);
			}
		}

		//将行程明细的成本承担公司,部门,日期,费用项目,起始地,目的地带到费用明细行
		int tripIndex = model.getEntryCurrentRowIndex("tripentry");
		DynamicObject trip = model.getEntryRowEntity("tripentry", tripIndex);
		if (trip != null) {
			DynamicObject tripCurrency = trip.getDynamicObject("tripcurrency");
			DynamicObject currency = (DynamicObject) model.getValue("currency");
			// 行程币别与本位币不同即为多币种
			boolean multiCurrency = tripCurrency != null && currency != null && !tripCurrency.getPkValue().equals(currency.getPkValue());
			// 成本承担公司
			DynamicObject tripEntryCostcompany = trip.getDynamicObject("entrycostcompany");
			//部门
			DynamicObject tripEntryCostdept = trip.getDynamicObject("entrycostdept");
			//日期
			Date tripEntryHappendate = trip.getDate("triphappendate");
			//费用项目
			DynamicObject tripEntryExpenseitem = trip.getDynamicObject("tripexpenseitem");

			//差旅详情-起始地
			DynamicObject tripFrom = trip.getDynamicObject("from");
			//差旅详情-目的地
			DynamicObject tripTo = trip.getDynamicObject("to");

			// 设置额度控制部门(根据费用项目和部门带出)
			Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, model);
			// Writes directly on the expense row objects. No model change events fire for these
			// defaults.
			trip.getDynamicObjectCollection("entryentity").forEach(v -> {
				// 是否多币种
				v.set("isMulticurrency", multiCurrency);
				v.set("travelcostcompany", tripEntryCostcompany);
				v.set("travelcostdept", tripEntryCostdept);
				v.set("travelhappendate", tripEntryHappendate);
				v.set("travelexpenseitem", tripEntryExpenseitem);
				v.set("travelquotactldept_id", quotaCtrlDeptId);
				v.set("trip2from", tripFrom);
				v.set("trip2to", tripTo);
			});
		}
	}

	/**
	 * Kept as a no-op. Calling it has no effect.
	 */
	@Deprecated
	public void callBack2SetExpenseItem(IDataModel model, Integer rowIndex, Long tripexpenseId) {
	}

	/**
	 * Kept as a no-op. Calling it has no effect.
	 */
	@Deprecated
	public void setStandardDays(IDataModel model, Map<String, Object> returnParam) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		String objectId = eventArgs.getObjectId();
		switch (objectId) {
			case "save":
			case "draft":
				// The first trip row is selected only after a successful save or draft. The relate
				// count refresh runs even when the operation failed.
				if (eventArgs.getOperationResult().isSuccess()) {
					IDataModel model = this.getModel();
					if (model.getEntryRowCount("tripentry") > 0) {
						EntryGrid tripentry = (EntryGrid) getView().getControl("tripentry");
						tripentry.selectRows(0);
					}
				}
				// 更新冲销申请分录的关联数量
				updateRelateCount();
				break;
			case "unsubmit":
				// setValueVhc may write values. Restoring the earlier dirty mark means
				// unsubmitting alone does not leave the bill marked as changed.
				boolean dataChange = this.getModel().getDataChanged();
				CoreBaseBillServiceHelper.setValueVhc(this.getModel());
				// 恢复设置交通工具前的数据变更状态
				this.getModel().setDataChanged(dataChange);
				this.getView().setVisible(true, new String[]{"addexpense"});
				this.getView().setVisible(true, new String[]{"cardentryfixrowap1", "cardentryflexpanelap3"});
				this.getView().setVisible(true, new String[]{"cardentryfixrowap3"});
				break;
			case "submit":
				if (this.getModel().getEntryRowCount("tripentry") > 0) {
					EntryGrid tripEntry = (EntryGrid) getView().getControl("tripentry");
					tripEntry.selectRows(0);
				}
				// 更新冲销申请分录的关联数量
				updateRelateCount();

				CalculateTripSumUtil.setTripSumLabel(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				// 刷新分摊相关控件
				if (ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId())
						&& !(boolean) this.getModel().getValue("isbeforeshare")) {
					getView().updateView("sharerule_startdate");
					getView().updateView("sharerule_enddate");
					getView().updateView("isshared");
					getView().updateView("expenseentryentity_rule");
					getView().updateView("sharedetailentry");
				}
				break;
		}
	}

	/**
	 * Fills the default pay mode into account rows that have none, writing directly on the row
	 * objects. Rows that already have a pay mode are left as they are, and a bill with no account
	 * rows does nothing.
	 */
	private void initAccountEntryInfo() {
		DynamicObjectCollection accountEntrys = this.getModel().getEntryEntity("accountentry");
		for (int i = 0; i < accountEntrys.size(); i++) {
			DynamicObject accountEntry = (DynamicObject) accountEntrys.get(i);
			if (accountEntry.get("paymode") != null) {
				continue;
			}
			DynamicObject paymode = PayeeServiceHelper.getDefaultPayMode();
			accountEntry.set("paymode", paymode);
		}
	}

	/**
	 * Case-insensitive linear search that returns true at the first match. An empty array returns
	 * false.
	 */
	private boolean isArrayContainsThisStr(String targetStr, String[] strArray) {
		boolean blRtn = false;
		for (int i = 0; i < strArray.length; i++) {
			if (targetStr.equalsIgnoreCase(strArray[i])) {
				blRtn = true;
				break;
			}
		}
		return blRtn;
	}

	/**
	 * 提交时费用明细全部为月结时收款币别取本位币，并汇总冲借款金额
	 *
	 * @param args
	 */
	@Override
	@SdkDeprecated
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if (StringUtils.equalsIgnoreCase(operateKey, "submit")) {
			DynamicObjectCollection tripentrys =
					this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
			// isEmpty is true when no trip has expense rows. allMatch on an empty stream would
			// return true, so this check stops a bill with no expenses from having its account
			// currency overwritten.
			boolean isEmpty =
					tripentrys.stream().flatMap(tripentry -> tripentry.getDynamicObjectCollection("entryentity").stream())
							.collect(Collectors.toList()).isEmpty();
			// Every expense row must have a positive entryamount and settlement type "2". A single
			// row with a zero amount makes the result false.
			boolean isAllMonthly =
					tripentrys.stream().flatMap(tripentry -> tripentry.getDynamicObjectCollection("entryentity").stream())
							.allMatch(entry -> entry.getBigDecimal("entryamount").compareTo(BigDecimal.ZERO) > 0
									&& StringUtils.equals("2", entry.getString("settlementtype")));

			if (!isEmpty && isAllMonthly) {
				Object currnecy = this.getModel().getValue("currency");
				// Writes the header currency object into accountcurrency on every account row.
				IntStream.range(0, this.getModel().getEntryRowCount("accountentry"))
						.forEach(idx -> this.getModel().setValue("accountcurrency", currnecy, idx));
			}
		} else if (StringUtils.equals(operateKey, "printpreview")) {
			PrintUtil.setPrintOpParamter(operate);
		}
		// These two helpers run for every operation, not only for submit.
		AttachmentCountUtils.setAttachmentCount(operate, this.getModel(), this.getView());
		UnRepaymentAmountUtil.setUnrepaymentAmountAndBillPayerAmount(this.getView(), operate);
		if (operate instanceof Save || operate instanceof Submit) {
			// 汇总冲借款金额
			IDataModel dataModel = this.getModel();
			// checkloanamount is summed from loanclearamount across the clearing rows inside
			// beginInit, so no change handler fires. The property checks skip forms that lack
			// either field.
			dataModel.beginInit();
			if (null != dataModel.getProperty("checkloanamount") && null != dataModel.getProperty("loanclearamount")) {
				dataModel.setValue("checkloanamount", AmountUtils.getEntryAmount(dataModel, "clearloanentry", "loanclearamount"));
			}
			dataModel.endInit();
		}
	}

	/**
	 * Collects applybillno from every write-off apply row, keeping blanks and duplicates, and
	 * passes them with the rows to the relate count helper before redrawing that entry. It is
	 * called after bind, save, draft and submit.
	 */
	private void updateRelateCount() {
		DynamicObjectCollection writeOffApplyEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("writeoffapply");
		List<String> billNumbers = new LinkedList<>();
		for (DynamicObject row : writeOffApplyEntity) {
			billNumbers.add(row.getString("applybillno"));
		}
		CommonServiceHelper.updateRelateCount(billNumbers, writeOffApplyEntity);
		this.getView().updateView("writeoffapply");
	}

	/**
	 * 公司变更时，删除不属于新公司的行程明细
	 *
	 * @param model
	 * @param valueSet
	 * @param company
	 * @param parentIndex
	 */
	private void delTripItemByCompanyChange(IDataModel model, ChangeData[] valueSet, DynamicObject company, int parentIndex) {
		// Acts only when the company has a key and its value actually changed. Everything after
		// the helper call runs only if the helper reports that trip rows were removed.
		if (company.getPkValue() != null && !Objects.equals(valueSet[0].getNewValue(), valueSet[0].getOldValue())) {
			boolean isEntryChange = delTripItemByExpenseItem(model, valueSet[0].getOldValue(), (DynamicObject) valueSet[0].getNewValue());
			if (isEntryChange) {
				this.getView().updateView("tripentry");
				// Rows are renumbered first, then the trip amounts are updated, then the header
				// amount and encashamount are re-summed from those trip amounts, and finally the
				// account currency is recounted.
				CoreBaseBillServiceHelper.refreshEntryRowSeq(model, true, parentIndex);
				// 更新行程明细金额
				TripReimburseServiceHelper.updateTripEntryAmount(model);
				// 更新表头金额
				refreshTotalAmount("tripentry", "tripamount", "amount");
				refreshTotalAmount("tripentry", "triporiamount", "encashamount");
				refreshAccCurrency(this.getModel(), getTripEntryCurrencyCount());
			}
		}
	}

	/*冲销申请校验：关联的申请单已存在其他下游报销单时不允许操作*/
	private Boolean validatWriteOffApply(){
		//系统参数配置大于0时不校验
		int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(this.getModel().getValue("company")), "reqbilltoreimbursecount");
		// A parameter value above zero skips the check entirely. Zero or below runs it.
		if(reqbilltoreimbursecount>0){
			return true;
		}

		DynamicObjectCollection writeOffApply = this.getModel().getDataEntity(true).getDynamicObjectCollection("writeoffapply");
		if(writeOffApply==null||writeOffApply.isEmpty()){
			return true;
		}
		//1、获取冲销申请的单据编号
		Set<String> applyBillNo = (Set)writeOffApply.stream()
				.map( v-> v.getString("applybillno"))
				.collect(Collectors.toSet());
		// Rows without bill numbers add no real numbers to the set. Only a set that ends up empty
		// returns true here.
		if(applyBillNo.isEmpty()){return true;}

		//2、根据申请单单据编号查询
		DynamicObjectCollection bills= QueryServiceHelper.query("er_tripreqbill", "id",
				new QFilter[]{new QFilter("billno", "in",applyBillNo)});
		// The apply bill numbers are resolved to er_tripreqbill ids, and those ids are then traced
		// to downstream bills through the BOTP tracker.
		Set<Long> applyBillId = bills.stream()
				.map( v-> (Long)v.get("id"))
				.collect(Collectors.toSet());

		//3、查询下游单据的对象
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", applyBillId.stream().toArray(Long[]::new));
		if(targetBills!=null && targetBills.containsKey("er_tripreimbursebill")){
			HashSet<Long> targetBillId = targetBills.get("er_tripreimbursebill");

			//4、排除当前单据
			Object id = this.getModel().getValue("id");
			// The current bill is removed from the downstream ids so that it does not count
			// against itself.
			if(id!=null){
				targetBillId.remove(ErCommonUtils.getPk(id));
			}

			QFilter qFilter = new QFilter("id", "in", targetBillId);
			// Downstream bills in status H are ignored. Any other remaining downstream
			// reimbursement triggers the error notification and a false result.
			qFilter.and("billstatus","!=",'H');
			DynamicObjectCollection targetBill = QueryServiceHelper.query("er_tripreimbursebill", "id",
					new QFilter[]{qFilter});
			if(targetBill.size()>0){
				this.getView().showErrorNotification(ResManager.loadKDString("冲申请分录关联单据已存在下游单据，请清理后操作。", "TripReimburseBillEdit_3", "fi-er-formplugin", new Object[0]));

				return false;
			}
		}
		return true;

	}


	@Override
	public void preOpenForm(PreOpenFormEventArgs event) {
		FormShowParameter billShowParameter = event.getFormShowParameter();
		OperationStatus status = billShowParameter.getStatus();
		// Copies of a bill are treated like opening an existing bill and are never cancelled.
		Boolean isCopy = (Boolean) billShowParameter.getCustomParam("iscopy");
		// 获取服务名
		String serviceName = RequestContext.get().getAudit().getServiceName();
		// 带showreport参数打开时不做处理，直接打开对应的单据
		if (billShowParameter.getCustomParam("showreport") != null) {
			// Opens that carry showreport or userInfo skip the mode check entirely.
			return;
		}
		// 带userInfo参数打开时不做处理，直接打开对应的单据
		Object userInfoObj = billShowParameter.getCustomParam("userInfo");
		if (userInfoObj != null) {
			return;
		}
		// 状态为新增且非复制
		if (status == OperationStatus.ADDNEW && (isCopy == null || !isCopy)) {
			// 获取参数设置的模式
			String tripReimType = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
			String formId = event.getFormShowParameter().getFormId();
			// 获取当前表单id对应的差旅报销模式
			String expectedType = tripReimTypeByFormId.get(formId);
			// Requests whose audit service name contains "unittest", in any letter case, skip the
			// mode check.
			if (StringUtils.isNotBlank(serviceName) && serviceName.toLowerCase().lastIndexOf("unittest") != -1) {
				return;
			}
			// A mismatch cancels the open. For example, user mode "card" opening
			// er_tripreimbill_grid, whose expected mode is "grid", gets the first message, and
			// user mode "grid" opening er_tripreimbursebill gets the second. A null user mode also
			// mismatches and gets the second message.
			if (expectedType != null && !org.apache.commons.lang3.StringUtils.equals(tripReimType, expectedType)) {
				// 设置不打开表单
				event.setCancel(true);
				if (org.apache.commons.lang3.StringUtils.equals(tripReimType, "card")) {
					// 打开表格式差旅报销单
					event.setCancelMessage(
							ResManager.loadKDString("您不在表格式差旅报销单使用范围，请选择“差旅报销”，填报差旅费。",
									"TripReimburseBillEdit_1", "fi-er-formplugin", new Object[0]));
				} else {
					// 打开卡片式差旅报销单
					event.setCancelMessage(
							ResManager.loadKDString("您不在卡片式差旅报销单使用范围，请选择“差旅报销(表)”，填报差旅费。",
									"TripReimburseBillEdit_2", "fi-er-formplugin", new Object[0]));
				}
			}
		}
	}

	/**
	 * Collects the currency ids used by expense rows across all trips. A withholding row is
	 * rejected when its currency is not among them and its original amount is positive: a tip is
	 * shown, both amount fields on the row are set to zero, and false is returned. A null
	 * currency, or a null or zero amount, passes. Setting the zeros raises a new change for the
	 * amount field, and that change passes this check because the amount is then zero.
	 */
	private boolean updateWoApplyValidator(IDataModel dataModel, String currencyfile, String orgiamount, String amount, int rowIndex) {
		boolean resultFlag = true;
		Set<Long> currencyIds = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").stream()
				.flatMap(card -> card.getDynamicObjectCollection("entryentity").stream())
				.map(row -> ErCommonUtils.getPk(row.get("entrycurrency")))
				.collect(Collectors.toSet());

		DynamicObject writeOffCurrency = (DynamicObject) dataModel.getValue(currencyfile, rowIndex);
		BigDecimal woAloanAmount = (BigDecimal) dataModel.getValue(orgiamount, rowIndex);
		if (writeOffCurrency != null && !currencyIds.contains(writeOffCurrency.getPkValue()) && woAloanAmount != null && woAloanAmount.compareTo(BigDecimal.ZERO) > 0) {
			resultFlag = false;
			this.getView().showTipNotification(ResManager.loadKDString("该币种不在差旅明细中，无法冲销。", "ER-E-331345", "fi-er-formplugin", new Object[0]));
			dataModel.setValue(orgiamount, Double.valueOf(0.0D), rowIndex);
			dataModel.setValue(amount, Double.valueOf(0.0D), rowIndex);
		}
		return resultFlag;
	}


	/**
	 * Only withholdingbillno cells open anything. The row's whsrcbillid and whsrcbilltype select
	 * the source bill, which ShowPageUtils opens. Any other field, or a blank type, does nothing.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String openBillId = null;
		String openBillType = null;
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		if("withholdingbillno".equals(hyperLinkClickEvent.getFieldName())){
			openBillId = Long.toString((Long) this.getModel().getValue("whsrcbillid",rowIndex));
			openBillType = (String) this.getModel().getValue("whsrcbilltype",rowIndex);
		}
		if (openBillType != null && !openBillType.isEmpty()) {
			ShowPageUtils.openLinkedForm(openBillId,openBillType,this.getView());
		}
	}

}
