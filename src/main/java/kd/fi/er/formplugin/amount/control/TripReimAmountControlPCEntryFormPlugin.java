/*
 * Shows the remaining expense quota for one trip reimbursement entry row and keeps the traveler
 * choice compatible with per-person quota control. The plugin acts only when the parent view is a
 * trip reimbursement bill, or when this view is the card-grid variant. Entry fields are read from
 * this model (row 0 on mobile), and header fields come from the parent view's model. On bind, and
 * whenever one of the listed related fields changes, showExpenseBalanceAmount checks a chain of
 * preconditions and builds a QuotaAmountBO. It asks the matching quota mode for the balance and
 * writes it as text into tripbalanceamount, or writes "--" when any check fails.
 */
package kd.fi.er.formplugin.amount.control;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 差旅报销分录字段变更时，联动查询费用项目额度并显示余额
 *
 */
public class TripReimAmountControlPCEntryFormPlugin extends AbstractBillPlugIn {
	/**
	 * Used only to log the bill id that is excluded from the quota query for audited bills.
	 */
	private static final Log log = LogFactory.getLog(TripReimAmountControlPCEntryFormPlugin.class);

	/**
	 * Only a change to one of these properties recomputes the balance in propertyChanged; changes
	 * to other properties leave the displayed balance as it was.
	 */
	protected final static String[] reimburseControlRelativeFields = new String[] {"tripexpenseitem", "triphappendate",
			"tripcurrency", "travelers", "entrycostdept"};

	/**
	 * 判断是否是差旅报销单或卡片报销单
	 */
	private boolean isTripReimBill() {
		// A null parent yields false, so the later calls to getParentView().getModel() in the
		// event handlers are reached only when a parent exists.
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return false;
		}
		String parentEntityId = parentView.getEntityId();
		return ErEntityTypeUtils.isTripReimburseBill(parentEntityId)
				|| ErEntityTypeUtils.isCardGridTripReimburseBill(this.getView().getEntityId());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 仅对差旅报销单控制
		if (!this.isTripReimBill()) {
			return;
		}

		this.addTravelersF7BeforeFilter();
	}

	private void addTravelersF7BeforeFilter() {
		// The traveler picker becomes single-select when the row's expense item uses control mode
		// "1". This matches showExpenseBalanceAmount, which computes a per-person balance only for
		// exactly one traveler.
		MulBasedataEdit applierF7 = (MulBasedataEdit) this.getControl("travelers");
		if (applierF7 != null) {
			applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
				ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

				DynamicObject tripexpenseitem = (DynamicObject) this.getEntryValue("tripexpenseitem");
				if (tripexpenseitem != null) {
					String isreimburseamountctl = tripexpenseitem.getString("isreimburseamountctl");
					if ("1".equals(isreimburseamountctl)) {
						listShowParameter.setMultiSelect(false);
					}
				}

			});
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// 仅对差旅报销单控制
		if (!this.isTripReimBill()) {
			return;
		}

		// 时间范围
		IDataModel parentModel = this.getView().getParentView().getModel();
		// Limits the selectable happen dates according to the parent bill, then renders the
		// balance once for the freshly bound row.
		QuotaCtrlUtil.setHappenDateSelectedRange(parentModel,
				new DateEdit[] {(DateEdit) this.getControl("triphappendate")});

		showExpenseBalanceAmount();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// 仅对差旅报销单控制
		if (!this.isTripReimBill()) {
			return;
		}

		IFormView view = this.getView();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first entry of the change set is used; its row index is where travelers get
		// reset.
		Object propValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();

		String propName = e.getProperty().getName();
		switch (propName) {
			case "tripexpenseitem":
				// With no item there is no traveler reset; the recompute at the end then shows
				// the placeholder.
				if (propValue == null) {
					break;
				}

				DynamicObject tripexpenseitem = (DynamicObject) propValue;
				String isreimburseamountctl = tripexpenseitem.getString("isreimburseamountctl");
				// 针对个人额度控制中的出差人

				DynamicObject company = (DynamicObject) this.getHeadValue("company");
				List<String> empCltList = SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(company));
				// 个人额度控制中的出差人
				if (this.getIsEnableControl() && "1".equals(isreimburseamountctl) && ReimburseControlUtils.enableQuota(view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()).getModel().getDataEntityType().getName(), empCltList)) { // 启用额度控制 且 个人额度控制 且 参与额度控制
					DynamicObjectCollection travelers = (DynamicObjectCollection) this.getEntryValue("travelers");
					// Several travelers are replaced by the parent bill's applier as the single
					// traveler, and a tip tells the user to reselect.
					if (travelers.size() > 1) { // 多出差人时，重置为申请人
						DynamicObject applierOb = (DynamicObject) this.getView().getParentView().getModel().getValue("applier");
						Long pkid = (Long) applierOb.getPkValue();
						Long[] applierIds = {pkid};
						this.getModel().setValue("travelers", applierIds, rowIndex);
						this.getView().showTipNotification(ResManager.loadKDString("个人额度控制不支持“多出差人”场景，出差人已重置，请重新选择单个出差人。",
								"TripReimAmountControlPCEntryFormPlugin_1", "fi-er-formplugin", new Object[0]));
					}
				}
				break;
			case "triphappendate":  // 发生日期单独处理
				this.getView().getParentView().getModel();
				break;
			default:
				break;
		}
		// Runs after the switch, so every related field, including the expense item itself,
		// triggers a recomputation.
		if (Arrays.asList(reimburseControlRelativeFields).contains(propName)) {
			showExpenseBalanceAmount();
		}
	}

	/**
	 * Each failed precondition writes "--" and returns. The quota query runs only with a currency,
	 * a company, a status among A–D (or no status), a happen date and an expense item. The item
	 * must also use mode "1" with one traveler or mode "2", and the company, its control company
	 * and this bill type must all take part.
	 */
	private void showExpenseBalanceAmount() {
		// 卡片
		boolean isCardGrid = ErEntityTypeUtils.isCardGridTripReimburseBill(this.getView().getEntityId());
		// 分录币别为空时，不需要校验
		if (!isCardGrid && this.getEntryValue("tripcurrency") == null) {
			setBalanceAmountDefaultValue();
			return;
		}
		// 卡片为头上字段
		if (isCardGrid && this.getHeadValue("currency") == null) {
			setBalanceAmountDefaultValue();
			return;
		}

		// 组织
		DynamicObject company = (DynamicObject) this.getHeadValue("company");
		if (company == null) {
			setBalanceAmountDefaultValue();
			return;
		}

		// 单据状态
		String billstatus = (String) this.getHeadValue("billstatus");

		// A null status passes this check; any status other than A, B, C or D shows "--".
		if (billstatus != null) {
			if (!Arrays.asList(new String[] {"A", "D",
					"B", "C"}).contains(billstatus)) {
				setBalanceAmountDefaultValue();
				return;
			}
		}

		// 发生日期
		Date triphappendate = (Date) this.getEntryValue("triphappendate");
		if (triphappendate == null) {
			setBalanceAmountDefaultValue();
			return;
		}

		// 费用类型
		DynamicObject expenseitem = (DynamicObject) this.getEntryValue("tripexpenseitem");
		if (expenseitem == null) {
			setBalanceAmountDefaultValue();
			return;
		}

		// 额度控制控制模式
		String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
		// Modes "0" and "3" show no balance; "1" is per-person control and "2" is per-department
		// control.
		if ("0".equals(isreimburseamountctl) || "3".equals(isreimburseamountctl)) {
			setBalanceAmountDefaultValue();
			return;
		}

		// 出差人
		if ("1".equals(isreimburseamountctl)) {
			DynamicObjectCollection travelers = (DynamicObjectCollection) this.getEntryValue("travelers");
			// 单条才可以控制
			if (travelers == null || travelers.size() != 1) {
				setBalanceAmountDefaultValue();
				return;
			}
			Long trip2travelers = (Long) ((DynamicObject) travelers.get(0)).get("fbasedataid.id");
			if (trip2travelers == null) {
				setBalanceAmountDefaultValue();
				return;
			}
		}

		// ------------------------------判断控制是否启用start------------------------------
		// 组织启用额度控制控制
		if (!SystemParamterUtil.isEnableReimburseControlByCompany(ErCommonUtils.getPk(company))) {
			setBalanceAmountDefaultValue();
			return;
		}
		// 人员及部门控制模式
		DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(
				this.getView().getParentView().getModel().getDataEntity(true));
		if (amountControlCompanyDO == null) {
			setBalanceAmountDefaultValue();
			return;
		}

		List<String> empCltList = SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(company));
		List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(ErCommonUtils.getPk(company));
		// The bill's participation flag is "4" for card-grid bills and "2" otherwise. The bill
		// takes part if either the employee list or the department list contains the flag.
		String ctlBillFlag = isCardGrid ? "4" : "2";
		// 单据没有参与额度控制
		if (!(empCltList.contains(ctlBillFlag) || deptCltList.contains(ctlBillFlag))) {
			setBalanceAmountDefaultValue();
			return;
		}
		// ------------------------------判断控制是否启用end------------------------------

		// BO
		QuotaAmountBO reimAmountBO = new QuotaAmountBO();
		// The company id comes from the control company resolved from the parent bill, not from
		// the header company.
		reimAmountBO.setCompanyId((Long) amountControlCompanyDO.getPkValue());
		reimAmountBO.setEmpCtlBill(empCltList);
		reimAmountBO.setDeptCtlBill(deptCltList);
		reimAmountBO.setExpenseItemId((Long) expenseitem.getPkValue());
		reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
		reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
		reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));
		reimAmountBO.setCtrlMode(isreimburseamountctl);

		// 币别
		Long tripcurrencyId;
		if (isCardGrid) {
			DynamicObject tripcurrency = (DynamicObject) this.getHeadValue("currency");
			tripcurrencyId = tripcurrency == null ? Long.valueOf(0L) : (Long) tripcurrency.getPkValue();
        } else {
			DynamicObject tripcurrency = (DynamicObject) this.getEntryValue("tripcurrency");
			tripcurrencyId = tripcurrency == null ? Long.valueOf(0L) : (Long) tripcurrency.getPkValue();
        }
		// Both the entry currency and the header currency are passed on. genQuotaCurrency chooses
		// between them according to the person or department control-currency parameter and sets
		// the BO's currency id, which is later used for formatting.
		DynamicObject currency = (DynamicObject) this.getHeadValue("currency");
		Long currencyId = currency == null ? Long.valueOf(0L) : (Long) currency.getPkValue();

		Long userOrDeptId;
		if ("1".equals(isreimburseamountctl)) {
			DynamicObjectCollection travelers = (DynamicObjectCollection) this.getEntryValue("travelers");
			Long travelerId = (Long) ((DynamicObject) travelers.get(0)).get("fbasedataid.id");
			userOrDeptId = travelerId;
			reimAmountBO.setUserOrDeptId(userOrDeptId);
			String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(company));
			QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, tripcurrencyId, currencyId);
		} else if ("2".equals(isreimburseamountctl)) {
			DynamicObject costDept = (DynamicObject) this.getEntryValue("entrycostdept");
			// For mode "2" the controlled department is derived from the expense item, the entry
			// cost department and the parent model.
			Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(expenseitem, costDept,
					this.getView().getParentView().getModel());
			userOrDeptId = quotaCtrlDeptId;
			reimAmountBO.setUserOrDeptId(userOrDeptId);
			String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(company));
			QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, tripcurrencyId, currencyId);
		}

		// 发生日期
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(triphappendate);
		// Calendar.MONTH is zero-based, so a happen date in March gives 2 and becomes YearMonth
		// month 3.
		reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));

		// 已审核状态
		boolean isAduit = false;
		// Statuses B and C count as audited. The parent bill's own id is then passed as the id to
		// leave out of the quota query.
		if (Arrays.asList(new String[] {"B", "C"}).contains(billstatus)) {
			isAduit = true;
		}

		// 排除单据
		List<Long> excludeReimbureBillIds = new ArrayList<>();
		if (isAduit) {
			excludeReimbureBillIds.add((Long) this.getView().getParentView().getModel().getDataEntity().getPkValue());
			log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
		}
		reimAmountBO.setNotInIds(excludeReimbureBillIds);

		QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
		BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);

		// 控制类型为2且无余额时，先置为默认值
		if ("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null) {
			setBalanceAmountDefaultValue();
			return;
		}
		// A null balance is shown as a formatted zero in the BO's currency.
		if (balanceAmount == null) {
			balanceAmount = BigDecimal.ZERO;
		}
		String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO
				.getCurrencyId()));

		// 只给字段赋值,不影响数据包
		boolean ischange = this.getModel().getDataChanged();
		this.getModel().setValue("tripbalanceamount", balanceAmountStr);
		// Mobile views address the field at row 0, matching getEntryValue.
		if (this.getView() instanceof IMobileView) {
			this.getView().updateView("tripbalanceamount", 0);
		} else {
			this.getView().updateView("tripbalanceamount");
		}
		this.getModel().setDataChanged(ischange);
	}

	/**
	 * 赋值--
	 */
	private void setBalanceAmountDefaultValue() {
		// Uses the same save-write-restore of the dirty flag as showExpenseBalanceAmount, so
		// showing "--" never marks the bill changed.
		boolean ischange = this.getModel().getDataChanged();
		this.getModel().setValue("tripbalanceamount", "--");
		if (this.getView() instanceof IMobileView) {
			this.getView().updateView("tripbalanceamount", 0);
        }else {
            this.getView().updateView("tripbalanceamount");
		}
		this.getModel().setDataChanged(ischange);
	}

	/**
	 * 根据属性名获取分录属性值
	 *
	 * @param propName 属性名
	 * @return 属性值
	 */
	private Object getEntryValue(String propName) {
		// On mobile the row is always 0. On PC the model's getValue without an index resolves the
		// entry property against the model's current row.
		IFormView view = this.getView();
		if (view instanceof IMobileView) {
			return this.getModel().getValue(propName, 0);
		} else {
			return this.getModel().getValue(propName);
		}
	}

	/**
	 * 根据属性名获取单据头属性值
	 *
	 * @param propName 属性名
	 * @return 属性值
	 */
	private Object getHeadValue(String propName) {
		return this.getView().getParentView().getModel().getValue(propName);
	}

	/**
	 * 根据公司获取是否启用额度控制控制
	 *
	 * @return 是否启用
	 */
	private Boolean getIsEnableControl() {
		// 根据单据头公司判断是否启用额度控制
		DynamicObject company = (DynamicObject) this.getHeadValue("company");
		if (company == null) {
			return Boolean.FALSE;
		}
		// A missing header company means control is reported as disabled.
		return SystemParamterUtil.isEnableReimburseControlByCompany((Long) company.getPkValue());
	}

}
