/*
 * Maintains one payee (receive) row of a parent expense bill in a mobile child form. On creation,
 * header fields are copied from the parent view. Then either the parent's accountentry row at the
 * "index" custom parameter is cloned here, or a new row is filled with currency, rate, payer type,
 * payment mode, id and cost company. Rate, account-currency and payer changes delegate to
 * ReceiveEntryPropChange, reading from the parent model and writing into this one. Saving checks
 * payer names, writes the rows back into the parent collection and closes. The account image opens
 * a bank-account picker whose result fills bank fields.
 */
package kd.fi.er.formplugin.daily.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReceiveEntryPropChange;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;
import kd.fi.er.formplugin.util.EntryCopyUtil;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p><b>Summary：</b>收款人维护插件类,移动版</p>
 */

public class ReceiveEntrySecondViewMobPlugin extends AbstractReceiveEntryPlugin {

	/**
	 * Used by getPayModelId and setPayerOrg to record exceptions they catch and swallow.
	 */
	private static Log logger = LogFactory.getLog(ReceiveEntrySecondViewMobPlugin.class);
	/**
	 * Control key that click treats as the save action, copying rows back to the parent bill.
	 */
	private static final String SAVE_BTN = "save";
	/**
	 * Control key of the image that opens the bank-account picker for the current row.
	 */
	private static final String ACOUNT_IMG = "accountclick";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners(new String[] { SAVE_BTN });
		// 收款人F7动态添加过滤
		BasedataEdit realCardF7 = getControl("payer");
		// Runs each time the payer lookup opens. The list is filtered by the parent header's
		// applier and the parent's reimburser ids. When the company parameter returns "1", rows
		// whose currency equals 0 are excluded.
		realCardF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			IFormView parentView = getView().getParentView();
			DynamicObject applier = (DynamicObject) parentView.getModel().getDataEntity(true).getDynamicObject("applier");
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			CoreBaseBillServiceHelper.setPayeeF7Filter(formShowParameter,applier
					,CoreBaseBillServiceHelper.getMultiReimburserIdCollection(parentView));
			String isgetaccountcurrency = "0";
			// The company is read from this form's model, which initHeadFieldValue copied from the
			// parent.
			if(getModel().getValue("company")!=null){
				isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject)(getModel().getValue("company"))).getPkValue());
			}
			 if("1".equals(isgetaccountcurrency)){
				 int i = 0;
				 formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("currency", "!=", i));
			 }
		});
		//添加银行账号选择框事件监听
		addClickListeners(new String[]{ACOUNT_IMG});
	}


	/**
	 * <p><b>Summary：</b>从父视图初始化表头字段</p>
	 */
	protected void initHeadFieldValue() {
		// With no parent view, header fields keep their defaults.
		IFormView parentView = getView().getParentView();
		if (parentView != null) {
			IDataModel pModel = parentView.getModel();
			// Field names are identical on both sides; fields the parent lacks are skipped by
			// setValue.
			this.setValue(pModel, "currency", "iscurrency", "company", "costcompany", "billstatus", "bizdate");
		}

	}

	/**
	 * Header values are set first because initEntryData and initEntryRow read company and currency
	 * from this model.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//初始化表头数据
		this.initHeadFieldValue();
		//初始化单据体数据
		this.initEntryData();
		// Editing is allowed only for bill status A or D, compared case-insensitively; any other
		// status forces view mode. Without a billstatus property the status is left alone.
		if(getView() instanceof MobileFormView) {
			IDataEntityProperty property = getView().getModel().getProperty("billstatus");
			if(property!=null) {
				String billstatus = (String)getView().getModel().getValue("billstatus");
				if(!ErBillStatusEnum.A.toString().equalsIgnoreCase(billstatus)&&!ErBillStatusEnum.D.toString().equalsIgnoreCase(billstatus)) {
					((MobileFormView)getView()).setStatus(OperationStatus.VIEW);
				}else {
					((MobileFormView)getView()).setStatus(OperationStatus.EDIT);
				}
			}
		}
		// Runs after the row is cloned or initialized, so the payer map sees the row's payer.
		this.setPayerOrg();
	}

	/**
	 * <p><b>Summary：</b>对父视图的字段值赋值给model对象，对应的字段前后一致</p>
	 * @param pModel
	 * @param fields
	 */
	private void setValue(IDataModel pModel, String... fields) {
		// Properties the parent model does not define are skipped, leaving this model's value as
		// is.
		for (String field : fields) {
			if (pModel.getProperty(field) != null) {
				this.getModel().setValue(field, pModel.getValue(field));
			}
		}
	}

	/**
	 * <p><b>Summary：</b>执行动态字段属性值改变时,实体的操作方法</p>
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();//名称
		ChangeData[] valueSet = e.getChangeSet();//数据变化值（更新时，一行多组数据更新）
		// Only the first ChangeData is used, so a multi-row change set is handled for its first
		// row only.
		int rowIndex = valueSet[0].getRowIndex();
		IDataModel model = this.getModel();// 获取DataModel
		switch (propName) {
			case "accexchangerate":
				// The parent model is passed as the source of header values for the rate
				// recalculation.
				this.accExchangeRateChange(valueSet[0].getNewValue(), rowIndex, this.getView().getParentView().getModel(),
						this.getView());
				break;
			case "accountcurrency":// 银行收款账户币别
				DynamicObject accountcurrency = (DynamicObject)valueSet[0].getNewValue();
				if (accountcurrency != null) {
					// Precision comes from the newly chosen account currency. The original amount
					// is derived from receiveamount, the row rate and the quote type, which
					// defaults to "0" and is read without a row index. A negative result is stored
					// as zero; e.g. a computed -5.00 becomes 0.
					int entryCurrencyPrecision = AmountUtils.getCurrencyPrecision(accountcurrency.getPkValue());
					BigDecimal accExchangerate = (BigDecimal) getModel().getValue("accexchangerate", rowIndex);
					// 汇率类型
					String accQuoteType = (String) ObjectUtils.defaultIfNull((String) model.getValue("accquotetype"), "0");
					BigDecimal receiveAmount = (BigDecimal) getModel().getValue("receiveamount", rowIndex);
					BigDecimal oriReceiveAmount = AmountUtils.getOriAmount(receiveAmount, accExchangerate, entryCurrencyPrecision, accQuoteType);
					// 原币收款负数处理
					model.setValue("orireceiveamount", oriReceiveAmount.max(BigDecimal.ZERO), rowIndex);

				}
				break;
			case "payer":
				DynamicObject payer = (DynamicObject)valueSet[0].getNewValue();
				String isgetaccountcurrency = "0";
				if (getModel().getValue("company") != null) {
					isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
				}
				// Only acts when the parameter is "1" and a payer was chosen. A payer without a
				// CURRENCY clears the account currency and sets rate 0 and quote type "0" inside
				// an init block. The original amount is then zeroed outside it, and the four
				// fields are refreshed explicitly.
				if("1".equals(isgetaccountcurrency)&& payer != null){
					DynamicObject currency = payer.getDynamicObject("CURRENCY");
					if(currency == null){
						model.beginInit();
						model.setValue("accountcurrency",null, rowIndex);
						model.setValue("accexchangerate", BigDecimal.ZERO,rowIndex);
						model.setValue("accquotetype","0",rowIndex);
						model.endInit();
						model.setValue("orireceiveamount", BigDecimal.ZERO,rowIndex);
						ErCommonUtils.updateView(this.getView(), rowIndex, new String[]{"orireceiveamount","accexchangerate",
								"accountcurrency","accquotetype"});
					}else{
						// Unlike the clearing branch, this value is set outside an init block.
						model.setValue("accountcurrency",currency.getPkValue(), rowIndex);
					}
				}
				// 选择收款人后 联动收款人部门和公司
				setPayerOrg();
				break;
			default:
				break;
		}

	}

	/**
	 * 原币收款
	 * @param propValue
	 * @param rowIndex
	 * @param model
	 */
	@Override
	protected void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
		IDataModel setValueModel = this.getModel();
		IDataModel getValueModel = this.getView().getParentView().getModel();
		// Values are read from the parent bill's model and written into this form's model.
		new ReceiveEntryPropChange(getValueModel, setValueModel).orireceiveamountChange(propValue, rowIndex);
	}

	/**
	 *  <p><b>Summary：</b>汇率发生变化后的操作</p>
	 *  @param propValue
	 *  @param rowIndex
	 *  @param model
	 *  @param view
	 */
	protected void accExchangeRateChange(Object propValue, int rowIndex, IDataModel model, IFormView view) {
		IDataModel setValueModel = this.getModel();
		IDataModel getValueModel = this.getView().getParentView().getModel();
		// As with the original amount, the parent model is the source and this model the target;
		// this view is passed for refreshing.
		new ReceiveEntryPropChange(getValueModel, setValueModel).accExchangeRateChange(propValue, rowIndex, view);
	}

	/**
	 * <p><b>Summary：</b>初始化数据</p>
	 */
	protected void initEntryData() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// Position of the parent accountentry row being edited; null or -1 means a new row is
		// being added.
		Integer index = (Integer) formShowParameter.getCustomParam("index");
		IFormView parentView = getView().getParentView();
		IDataModel model = parentView.getModel();

		String isgetaccountcurrency = "0";
		// The gate checks this model's company, but the parameter lookup uses the parent model's
		// company.
		if (getModel().getValue("company") != null) {
			isgetaccountcurrency = SystemParamterUtil
					.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
		}

		if (index != null && index != -1) {
			if (parentView != null) {
				// The parent row at index is cloned into this form's accountentry. The returned
				// row index then drives currency setup and the view refresh.
				DynamicObjectCollection accountColl = (DynamicObjectCollection) model.getEntryEntity("accountentry");
				if (!CollectionUtils.isEmpty(accountColl)) {
					this.getModel().beginInit();
					int newRowIndex = MobileEntryUtil.addEntryToModel(getModel(), "accountentry",
							(DynamicObject) accountColl.get(index), true);
					// 初始化model值
					this.setAccInfoByParameter(model, isgetaccountcurrency, newRowIndex);
					this.getModel().endInit();
					getView().updateView("accountentry", newRowIndex);
				}
			}
		} else {
			// The new-row path relies on row 0 already existing in this form's accountentry.
			this.initEntryRow(0);
			this.setPayerTypeAndValue(0);
		}

	}
	/**
	 * 设置收款对象
	 * @param index
	 */
	private void setPayerTypeAndValue(int index) {
		// Copies the parent's billpayertype into the row's payertype. This happens only when the
		// parent has that field with a non-null value and this form's accountentry has a payertype
		// column. The value "bos_user" is stored as "er_payeer".
		IFormView pageView = getView().getParentView();

		if (pageView != null) {
			if (pageView.getModel().getDataEntityType().getProperties().containsKey("billpayertype")
					&& getModel().getDataEntityType().getProperties().containsKey("accountentry")
					&& getView().getModel().getDataEntity(true).getDynamicObjectCollection("accountentry")
					.getDynamicObjectType().getProperties().containsKey("payertype")
					&& (pageView.getModel().getValue("billpayertype") != null)) {
				Object val = pageView.getModel().getValue("billpayertype");
				if ("bos_user".equals(val)){
					val = "er_payeer";
				}
				getModel().setValue("payertype", val, index);
			}
		}

	}


	/**
	 * 设置收款币种、汇率、汇率类型信息
	 *
	 * @param pmodel
	 * @param isgetaccountcurrency
	 * @param newRowIndex
	 */
	protected void setAccInfoByParameter(IDataModel pmodel, String isgetaccountcurrency, int newRowIndex) {
		this.getModel().beginInit();
		// Parameter "1", row without account currency, parent with no accountentry rows: currency,
		// rate and quote type come from AmountChangeUtil. A missing rate defaults to 0 and a
		// missing quote type to "0".
		if ("1".equals(isgetaccountcurrency) && this.getModel().getValue("accountcurrency", newRowIndex) == null
				&& pmodel.getEntryRowCount("accountentry") == 0) {
			Map<String, Object> exchangeMap = AmountChangeUtil.getCurrencyByParamentForInit(this.getView().getParentView(), pmodel, isgetaccountcurrency);
			String quoteType = (String) ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
			BigDecimal accchangeRate = (BigDecimal) ObjectUtils
					.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ZERO);
			this.getModel().setValue("accountcurrency", exchangeMap.get("currencyId"), newRowIndex);
			this.getModel().setValue("accexchangerate", accchangeRate, newRowIndex);
			this.getModel().setValue("accquotetype", quoteType, newRowIndex);
		}else if("1".equals(isgetaccountcurrency) && this.getModel().getValue("accountcurrency", newRowIndex) == null
				&& pmodel.getEntryRowCount("accountentry") != 0){
			DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
			this.getModel().setValue("accountcurrency",currency == null ? null : (currency.getPkValue()), newRowIndex);
			this.getModel().setValue("accexchangerate", BigDecimal.ONE, newRowIndex);

		} else if ("0".equals(isgetaccountcurrency)
				&& this.getModel().getValue("accountcurrency") != null) { // 开关不存在或为关
			// 按字段类型取对应的汇率
			long currencyDOId = (Long) ((DynamicObject) this.getModel().getValue("accountcurrency")).getPkValue();
			// Parameter "0" with an account currency already set: only the quote type is
			// refreshed, through the entry exchange-rate lookup on the parent model. With any
			// other combination nothing is set, but the view is still refreshed.
			Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(currencyDOId, pmodel,
					pmodel.getDataEntity(), 3);
			// 获取汇率类型
			String quoteType = (String) ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
			// Set without a row index, unlike the other fields in this method.
			this.getModel().setValue("accquotetype", quoteType);
		}
		this.getModel().endInit();
		// Refresh happens after endInit so the view shows the values written during init.
		ErCommonUtils.updateView(this.getView(), newRowIndex,
				new String[]{"accexchangerate", "accountcurrency",
						"accquotetype"});
	}


	/**
	 * <p><b>Summary：</b>初始化收款分录行</p>
	 * @param rowIndex
	 */
	protected void initEntryRow(int rowIndex) {
		String isgetaccountcurrency = "0";
		if (getModel().getValue("company") != null) {
			isgetaccountcurrency = SystemParamterUtil
					.isgetaccountcurrency((Long) ((DynamicObject) getModel().getValue("company")).getPkValue());
		}
		// Parameter "0": the account currency mirrors the header currency at rate 1. Any other
		// value defers to setAccInfoByParameter with the parent model.
		if ("0".equals(isgetaccountcurrency)) {
			DynamicObject currency = (DynamicObject) getModel().getValue("currency");
			this.getModel().setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
			this.getModel().setValue("accexchangerate", BigDecimal.ONE, rowIndex);
		} else {
			IFormView parentView = this.getView().getParentView();
			this.setAccInfoByParameter(parentView.getModel(), isgetaccountcurrency, rowIndex);
		}
		//默认收款人类型
		setPayerTypeAndValue(rowIndex);
       //设置默认付款方式
		DynamicObject paymode = ((DynamicObject)(this.getModel().getDataEntity(true)).getDynamicObjectCollection("accountentry").get(rowIndex)).getDynamicObject("paymode");
		// A default payment mode is applied only when the row has none. The parent field's
		// configured default is tried first, then PayeeServiceHelper's default.
		if(paymode == null) {
			Long payModelId = getPayModelId();
			if(payModelId !=null) {
				this.getModel().setValue("paymode", payModelId,rowIndex);
			}else {
				
				paymode =  PayeeServiceHelper.getDefaultPayMode();

				this.getModel().setValue("paymode", paymode == null ? null : paymode.getPkValue(), rowIndex);
			}					

		}
		// 生成分录id
		DynamicObjectCollection accountEntries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("accountentry");
		// A fresh long id is set directly on the row entity, not through setValue.
		long accountentryId = ORM.create().genLongId(accountEntries.getDynamicObjectType());
		((DynamicObject) accountEntries.get(rowIndex)).set("id", accountentryId);
		// 设置默认的成本承担公司
		IDataEntityProperty accCostCompanyProp = getModel().getProperty("acccostcompany");
		// The cost company is copied from the header only if this form defines acccostcompany.
		if (accCostCompanyProp != null) {
			this.getModel().setValue("acccostcompany", this.getModel().getValue("costcompany"), rowIndex);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// 控件
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		if (StringUtils.equals(key, SAVE_BTN)) {
			// 当前界面收款人录入信息
			DynamicObjectCollection accountEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry");
			// 必录字段检查
			if(this.checkMustInput(accountEntity)) return;
			//业务单据的收款人单据体
			DynamicObjectCollection parentAccountEntry = this.getParentAcctEntryCollection();
			// Rows are written back whenever the parent's accountentry collection exists. The form
			// action and close still happen either way.
			if (parentAccountEntry != null) {
				FormShowParameter param = getView().getFormShowParameter();
				Integer rowIndex = (Integer) param.getCustomParam("index");
				if (rowIndex != null && rowIndex != -1) {
					// 修改
					int index = (Integer) param.getCustomParam("index");
					// For an apply-pay parent, only this form's first row is copied field by field
					// onto the existing parent row, with an empty exclusion set. Otherwise the
					// parent row is removed and this form's rows are copied in with index as the
					// position.
					if (ErEntityTypeUtils.isApplyPayBill(getView().getParentView().getEntityId())) {
						// 仅对第一条数据进行替换
						EntryCopyUtil.copyDynamicObject((DynamicObject) accountEntity.get(0),
								(DynamicObject) parentAccountEntry.get(index), new HashSet<>());
					} else {
						parentAccountEntry.remove(index);
						// 删除对应行，然后在追加一行
						EntryCopyUtil.copyColl2TargetColl(parentAccountEntry, accountEntity, index);
					}
				} else {
					// 新增，追加行
					EntryCopyUtil.copyColl2TargetColl(parentAccountEntry, accountEntity);
				}
			}
			// The parent view receives the action before this form closes.
			IFormView parentView = getView().getParentView();
			// 将动作发送到父视图
			getView().sendFormAction(parentView);
			// 关闭当前界面
			getView().close();
		} else if (StringUtils.equals(key, ACOUNT_IMG)) {
			// Uses the current accountentry row and opens the picker only when its payertype is a
			// String.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("accountentry");
			if (rowIndex >= 0) {
				Object payerType =  this.getModel().getValue("payertype",rowIndex);
				if (payerType instanceof String) {
					this.showBankAccountSelect((String)payerType);

				}

			}
		}


	}
	
	


	/**
	 * 新增分录前校验：按表头付款的单据只允许录入一条收款信息
	 * 
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the newentry operation is checked; all others pass through.
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		if (!"newentry".equals(operateKey)) {
			return;
		}
		// 获取parentView
		IFormView parentView = this.getView().getParentViewNoPlugin();
		if (parentView == null) {
			return;
		}
		// 获取parentView的model
		IDataModel parentModel = parentView.getModel();
		if (parentModel == null) {
			return;
		}
		// Example: a daily reimbursement parent with ispaybyhead true, where this form already
		// holds one row, gets the add cancelled. The tip names the parent's ispaybyhead display
		// label.
		if (!this.isSupportPayByHeadBillByParent(parentView, parentModel)) {
			return;
		}
		if (parentModel.getProperty("ispaybyhead") == null) {
			return;
		}
		if (Boolean.TRUE.equals(parentModel.getValue("ispaybyhead"))
				&& this.getModel().getEntryRowCount("accountentry") >= 1) {
			String payByHeadPropName = parentModel.getDataEntity().getDynamicObjectType().getProperty("ispaybyhead")
					.getDisplayName().getLocaleValue();
			this.getView().showTipNotification(String.format(ResManager.loadKDString("%s单据只允许录入一条收款信息。",
					"AbstractPayByHeadSubmitValidator_0", "fi-er-opplugin"), payByHeadPropName));
			args.setCancel(true);
		}
	}

	private void showBankAccountSelect(String payerType) {
		// Payer types PAYER and OTHER never open the picker. For the rest, a payer id must resolve
		// from the current model, or an error asks for a payer first.
		if (!PayerTypeEnum.PAYER.getType().equals(payerType) && !PayerTypeEnum.OTHER.getType().equals(payerType)) {
			Object payerId = PublicReimbursePayerAcctUtils.getPayerPkId(getModel(),payerType);
			if(payerId == null){
				getView().showErrorNotification(
						ResManager.loadKDString("请先选择收款人。", "ReceiveEntrySecondViewMobPlugin_0", "fi-er-formplugin", new Object[0]));
				return;
			}
			Map<String,Object> customParam = new HashMap<>();
			customParam.put("payerId",payerId);
			customParam.put("payerType",payerType);
			// The picker receives payerId and payerType as custom parameters; its close is handled
			// in closedCallBack under action id er_public_acctselect_mb.
			FormModel formModel = new FormModel("er_public_acctselect_mb", ResManager.loadKDString("银行账号", "ReceiveEntrySecondViewMobPlugin_1", "fi-er-formplugin", new Object[0]), "5",true,customParam);
			ShowPageUtils.showPage(formModel,this);
		}
	}


	/**
	 *    <p><b>Summary：</b>收款人名称为必录信息</p>
	 * @param accountEntity
	 */
	private boolean checkMustInput(DynamicObjectCollection accountEntity) {
		// Returns true at the first row with a blank payername. An empty collection returns false,
		// so saving goes ahead.
		for (int i = 0; i < accountEntity.size(); i++) {
			DynamicObject entry = (DynamicObject)accountEntity.get(i);
			if(StringUtils.isBlank(entry.getString("payername"))) {
				getView().showErrorNotification(ResManager.loadKDString("请填写收款人。", "ReceiveEntrySecondViewMobPlugin_2", "fi-er-formplugin", new Object[0]));
				return true;
			}
		}
		return false;
	}

	/**
	 * <p><b>Summary：</b>新增行操作</p>
	 * @param e
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// Each row added to accountentry gets the same initialization as a new row at form
		// creation.
		if ("accountentry".equals(e.getEntryProp().getName())) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int index = rowDataEntity.getRowIndex();
				this.initEntryRow(index);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (actionId.equals("er_public_acctselect_mb")) {
			// The return data is cast to AccountInfo and written into the current row. The
			// extension service fillbankInfoMB then gets this view and the account's ext map.
			AccountInfo accountInfo = (AccountInfo) closedCallBackEvent.getReturnData();
			if (accountInfo == null) return;
			fillThisShowView(accountInfo);
			ErExpandServiceFacade.get().invokeExtService("ext.service.er.fillbankInfoMB","fillbankInfoMB",new Object[]{getView(),accountInfo.getExtMap()},new Class[]{IFormView.class, Map.class});

		}
	}

	private void fillThisShowView(AccountInfo accountInfo) {
		int rowIndex;
		IDataModel model = this.getModel();
		rowIndex = this.getModel().getEntryCurrentRowIndex("accountentry");
		// Nothing is filled when no accountentry row is current.
		if(rowIndex >= 0){
			String account = accountInfo.getAccount();
			model.setValue("payerbank", accountInfo.getBeBank(),rowIndex);
			// 增加收款人银行户名的填装
			if (model.getEntryEntity("accountentry").getDynamicObjectType().getProperties()
					.containsKey("payeraccountname") || model.getDataEntity(true).getDataEntityType().getProperties()
					.containsKey("payeraccountname")) {
				model.setValue("payeraccountname", accountInfo.getAccountName(), rowIndex);
			}

			String isgetaccountcurrency = "0";
			if (getModel().getValue("company") != null) {
				isgetaccountcurrency = SystemParamterUtil
						.isgetaccountcurrency((Long) ((DynamicObject) getModel().getValue("company")).getPkValue());
			}
			// With the parameter "1" the account's currency goes to accountcurrency; otherwise it
			// goes to CURRENCY.
			if ("1".equals(isgetaccountcurrency)) {  // 收款银行账户含币别，且开启参数
				this.getModel().setValue("accountcurrency", accountInfo.getCurrency(), rowIndex);
			} else {
				this.getModel().setValue("CURRENCY", accountInfo.getCurrency(), rowIndex);
			}
			model.setValue("payeraccount",account,rowIndex);
		}
	}

	/**
	 * <p><b>Summary：</b>获取父视图中accountentry单据体</p>
	 * @return
	 */
	private DynamicObjectCollection getParentAcctEntryCollection() {
		IFormView parentView = this.getView().getParentView();
		// click modifies the returned collection in place to update the parent bill.
		DynamicObject parentDataEntity = parentView.getModel().getDataEntity(true);
		return parentDataEntity.getDynamicObjectCollection("accountentry");
	}
	
	private Long getPayModelId() {
		Long paymodeid = null;
		try {
			String entityId = getView().getParentView().getEntityId();
			// Only public reimbursement and prepay parents have their paymode default inspected.
			// For other parents the result is null, and initEntryRow falls back to the service
			// default.
			if (ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)) {
				MainEntityType metaInfos = MetadataServiceHelper.getDataEntityType(entityId);
				Map<String, IDataEntityProperty> propertyMap = metaInfos.getAllFields();
				if (propertyMap == null || propertyMap.isEmpty() || !propertyMap.containsKey("paymode")
						|| propertyMap.get("paymode") == null
						|| !(propertyMap.get("paymode") instanceof BasedataProp))
					return paymodeid;
				BasedataProp basedataProp = (BasedataProp)propertyMap.get("paymode");
				FieldDefValue defValue2 = basedataProp.getDefValue2();
				if (defValue2 == null)
					return paymodeid;
				// The field's default function parameter is JSON; e.g. {"id":"123"} yields 123L.
				// Any exception, including a missing or non-numeric id, is logged and gives null.
				String funcParameter = defValue2.getFuncParameter();
				if (StringUtils.isEmpty(funcParameter))
					return paymodeid;
				JSONObject json = JSON.parseObject(funcParameter);
				String id = json.getString("id");
				paymodeid = Long.parseLong(id); 
			}
		} catch (Exception e) {
			paymodeid = null;
			logger.error("---error---", e);
		}
		return paymodeid;
	}
	
	private void setPayerOrg() {
		try {

			IDataModel model = getModel();
			// Requires both payerdept and payercompany on this form; otherwise nothing is done.
			if (model.getProperty("payerdept") == null || model.getProperty("payercompany") == null)
				return;

			DynamicObjectCollection accountentry = model.getDataEntity(true).getDynamicObjectCollection("accountentry");

			Map<Long, Pair<String, String>> payerDeptMap = new HashMap<>();
			PayeeServiceHelper.getPayerDeptMap(accountentry, payerDeptMap);
			// payerdept and payercompany are set without a row index. With several rows, the last
			// row whose payer has a map entry decides the values.
			for (DynamicObject entry : accountentry) {
				Long pk = ErCommonUtils.getPk(entry.getDynamicObject("payer"));
				if(payerDeptMap.get(pk) !=null) {
					Pair<String, String> pair = payerDeptMap.get(pk);
					model.setValue("payerdept", pair.getKey());
					model.setValue("payercompany", pair.getValue());
				}
				
			}
		} catch (Exception e) {
			// Failures are logged at info level and swallowed, so form creation and payer changes
			// carry on.
			logger.info("setPayerOrg error", e);
		}

	}

	private boolean isSupportPayByHeadBillByParent(IFormView parentView, IDataModel parentModel) {
		// Returns true for the listed loan and reimbursement types. A trip request qualifies only
		// when its isloan is TRUE; unknown or unmapped entity types give false.
		EntityTypeEnum typeEnum = ErEntityTypeUtils.getEntityType(parentView.getEntityId());
		if (typeEnum == null) {
			return false;
		}
		switch (typeEnum) {
		case DAILYLOANBILL:
		case DAILYREIMBURSEBILL:
		case PUBLICREIMBURSEBILL:
		case PREPAYBILL:
		case TRIPREIMBURSEBILL:
		case TRIPREIMBURSE_CARDGRID:
			return true;
		case TRIPREQBILL:
			return Boolean.TRUE.equals(parentModel.getValue("isloan"));
		default:
			return false;
		}
	}

}
